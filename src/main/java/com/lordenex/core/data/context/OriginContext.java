/*
 * Holds one origin string per thread; a thread created later starts with the value its creating
 * thread held at that moment.
 */
package com.lordenex.core.data.context;

public class OriginContext {
	private static final InheritableThreadLocal<String> currentOrigin = new InheritableThreadLocal<>();

	public static String getCurrentOrigin() {
		return currentOrigin.get();
	}

	public static void setCurrentOrigin(String origin) {
		currentOrigin.set(origin);
	}
}
