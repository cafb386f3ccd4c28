/*
 * Unchecked exception that carries a message and, optionally, the cause it wraps.
 */
package com.lordenex.core.exceptions;

public class VadiRuntimeException extends RuntimeException {
	public VadiRuntimeException(String message) {
		super(message);
	}

	public VadiRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
