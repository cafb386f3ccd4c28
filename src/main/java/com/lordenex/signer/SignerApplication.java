/*
 * Spring Boot entry point that scans the whole base package tree for components. As a
 * WebMvcConfigurer, it lets cross-origin requests from any origin use any HTTP method on every
 * path.
 */
package com.lordenex.signer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.servlet.config.annotation.*;

@SpringBootApplication(scanBasePackages = "com.lordenex")
public class SignerApplication implements WebMvcConfigurer {

	public static void main(String[] args) {
		SpringApplication.run(SignerApplication.class, args);
	}

	@Override
	public void addCorsMappings(CorsRegistry registry) {
		registry.addMapping("/**").allowedOriginPatterns("*").allowedMethods("*");
	}
}
