package com.moengage.inapp.exception;

/**
 * A checked exception, so callers must catch or declare it. It carries only a message.
 */
public class InAppException extends Exception {

	/**
	 * Exception for InApp Module
	 */
	public InAppException(String detailMessage) {
		super(detailMessage);
	}
}
