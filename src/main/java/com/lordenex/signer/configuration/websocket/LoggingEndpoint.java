/*
 * Standard Java WebSocket endpoint at /logging that writes every text message a client sends to
 * the application log at info level, keeping the connection's Session when it opens.
 */
package com.lordenex.signer.configuration.websocket;

import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServerEndpoint("/logging")
public class LoggingEndpoint {
    private static final Logger log = LoggerFactory.getLogger(LoggingEndpoint.class);
    private Session session;

    @OnMessage
    public void onMessage(String message) {
        log.info("MESSAGE: {}", message);
    }

    @OnOpen
    public void onOpen(Session session) {
        this.session = session;
    }
}
