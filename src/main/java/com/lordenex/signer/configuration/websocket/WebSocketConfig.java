/*
 * Sets up STOMP messaging over SockJS at /connect. Clients send to destinations prefixed /app,
 * which the application's handlers receive, and an in-memory broker relays /topic destinations to
 * subscribers. Messages up to MESSAGE_SIZE are accepted by both the STOMP transport and the
 * servlet container's WebSocket buffer. A plain annotated endpoint class is also exported.
 */
package com.lordenex.signer.configuration.websocket;

import org.springframework.context.annotation.*;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.*;
import org.springframework.web.socket.server.standard.*;

@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {
	/**
	 * 32 << 20 is 32 × 1,048,576 = 33,554,432 bytes, that is 32 MiB.
	 */
	private static final int MESSAGE_SIZE = 32 << 20;

	@Override
	public void registerStompEndpoints(StompEndpointRegistry registry) {
		registry.addEndpoint("/connect").setAllowedOriginPatterns("*").withSockJS();
	}

	@Override
	public void configureMessageBroker(MessageBrokerRegistry registry) {
		registry.enableSimpleBroker("/topic");
		registry.setApplicationDestinationPrefixes("/app");
	}

	@Override
	public void configureWebSocketTransport(WebSocketTransportRegistration registration) {
		// Each session handler is wrapped by IgnoreDisconnectHandler, and the STOMP message size
		// limit is raised to MESSAGE_SIZE.
		registration.addDecoratorFactory(IgnoreDisconnectHandler::new).setMessageSizeLimit(MESSAGE_SIZE);
	}

	@Bean
	public ServletServerContainerFactoryBean createWebSocketContainer() {
		ServletServerContainerFactoryBean container = new ServletServerContainerFactoryBean();
		// The container keeps its own text buffer limit, so raising only the STOMP limit would
		// still leave large text frames capped by the container.
		container.setMaxTextMessageBufferSize(MESSAGE_SIZE);
		return container;
	}

	@Bean
	public ServerEndpointExporter serverEndpointExporter() {
		ServerEndpointExporter exporter = new ServerEndpointExporter();
		// The exporter registers LoggingEndpoint with the container's WebSocket server, beside the
		// STOMP endpoint.
		exporter.setAnnotatedEndpointClasses(LoggingEndpoint.class);
		return exporter;
	}
}
