/*
 * Carries a step return code next to an error message, so task code can turn a failure into a
 * specific step result code.
 */
package com.valvono.plugin.pks.exception;

import com.valvono.events.model.ValvonoException;

public class PKSValvonoException extends ValvonoException {
	private static final long serialVersionUID = -8120350966153286902L;
	private final String returnCode;

	public PKSValvonoException(String returnCode, Exception wrapped) {
		super(wrapped.getLocalizedMessage());
		this.returnCode = returnCode;
		// Copies the wrapped exception's stack trace here instead of setting it as the cause.
		this.setStackTrace(wrapped.getStackTrace());
	}

	public PKSValvonoException(String returnCode, String localizedMessage) {
		super(localizedMessage);
		this.returnCode = returnCode;
	}

	public String getReturnCode() {
		return returnCode;
	}
}
