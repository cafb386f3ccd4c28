/*
 * WebSocket handler decorator that drops text frames starting with DISCONNECT and forwards every
 * other message to the wrapped handler unchanged.
 */
package com.lordenex.signer.configuration.websocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.WebSocketHandlerDecorator;

public class IgnoreDisconnectHandler extends WebSocketHandlerDecorator {
    private static final Logger log = LoggerFactory.getLogger(IgnoreDisconnectHandler.class);

    public IgnoreDisconnectHandler(WebSocketHandler delegate) {
        super(delegate);
    }

    @Override
    public void handleMessage(WebSocketSession session, WebSocketMessage<?> message) throws Exception {
        // The check is a case-sensitive prefix match on text messages only: a payload of
        // DISCONNECT followed by headers is dropped, while lowercase disconnect or any binary
        // message reaches the delegate.
        if (message instanceof TextMessage && ((TextMessage) message).getPayload().startsWith("DISCONNECT")) {
            log.info("ignore disconnect frame to avoid double disconnect: {}", message);
            // Returning without calling super means the delegate never sees this frame, so no
            // disconnect handling starts from it.
            return;
        }
        super.handleMessage(session, message);
    }
}
