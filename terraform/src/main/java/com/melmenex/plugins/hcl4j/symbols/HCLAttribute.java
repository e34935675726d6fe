package com.melmenex.plugins.hcl4j.symbols;

/**
 * An attribute name = value; the name as written, quotes included.
 */
public class HCLAttribute extends BaseSymbol {

	public HCLAttribute(String name, Symbol parent, int line, int column, int position) {
		super(name, parent, line, column, position);
	}

	public String getSymbolName() {
		return "Attribute";
	}
}
