package com.melmenex.plugins.hcl4j;

/**
 * The HCL text does not parse; the message tells what and where.
 */
public class HCLParserException extends Exception {

	public HCLParserException(String message) {
		super(message);
	}
}
