/*
 * Checked exception with no behaviour of its own; each constructor passes its message and/or cause
 * straight to Exception.
 */
package com.dorvator.floatingcontrol.exception;

public class SsyException extends Exception {

	private String mExceptionMsg;

	public SsyException() {
		super();
	}

	public SsyException(String message) {
		super(message);
	}

	public SsyException(Throwable cause) {
		super(cause);
	}

	public SsyException(String message, Throwable cause) {
		super(message, cause);
	}
}
