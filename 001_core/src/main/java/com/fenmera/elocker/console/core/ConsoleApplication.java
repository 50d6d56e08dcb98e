package com.fenmera.elocker.console.core;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the console: the Spring context runs until the JVM shuts down, which closes it.
 */
public class ConsoleApplication {

	public static void main(String[] args) {
		new AnnotationConfigApplicationContext(SpringConfig.class).registerShutdownHook();
	}
}
