/*
 * Spring event listener that logs the WebSocket session lifecycle: one line for each new
 * connection and, for each disconnect, a DISCONNECT line plus the username found in the session
 * attributes when one is present.
 */
package com.lordenex.signer.configuration.websocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.simp.SimpMessageSendingOperations;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.messaging.SessionConnectedEvent;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;

@Component("webSocketEventListener")
public class SessionEventListener {

    private static final Logger log = LoggerFactory.getLogger(SessionEventListener.class);

    @Autowired
    private SimpMessageSendingOperations messagingTemplate;

    @EventListener
    public void onConnected(SessionConnectedEvent event) {
        log.info("Received a new web socket connection");
    }

    @EventListener
    public void onDisconnected(SessionDisconnectEvent event) {
        // Wrapping the event message gives typed access to its STOMP headers, including the
        // attribute map kept for the WebSocket session.
        StompHeaderAccessor headerAccessor = StompHeaderAccessor.wrap(event.getMessage());
        log.info("DISCONNECT");
        // The cast needs the username attribute, when present, to be a String. A missing attribute
        // yields null, and then only the generic line above is logged.
        String username = (String) headerAccessor.getSessionAttributes().get("username");
        if(username != null) {
            log.info("User Disconnected : " + username);
        }
    }

}
