/*
 * Unchecked validation exception; its ResponseStatus annotation makes Spring MVC answer HTTP 400
 * when a handler lets it escape.
 */
package com.lordenex.core.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.BAD_REQUEST)
public class VadiValidationException extends RuntimeException {
	public VadiValidationException(String message) {
		super(message);
	}
}
