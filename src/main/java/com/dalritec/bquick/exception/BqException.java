/*
 * Checked exception whose constructors pass the message and cause straight through to Exception.
 */
package com.dalritec.bquick.exception;

public class BqException extends Exception {

	public BqException() {
		super();
	}

	public BqException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BqException(String detailMessage) {
		super(detailMessage);
	}

	public BqException(Throwable throwable) {
		super(throwable);
	}
}
