/*
 * Catches exceptions thrown by STOMP message handlers and sends only the exception's message text
 * to the subscribers of /topic/errors.
 */
package com.lordenex.signer.configuration.websocket;

import org.springframework.messaging.handler.annotation.*;
import org.springframework.web.bind.annotation.ControllerAdvice;

@ControllerAdvice
public class MessageErrorHandler {

	@MessageExceptionHandler
	@SendTo("/topic/errors")
	public String handleException(Exception exception) {
		return exception.getMessage();
	}
}
