/*
 * Holds one compile-time flag, DEBUG, fixed to false.
 */
package com.torbero.kandongman;

public final class AppConfig {
	public static final boolean DEBUG = false;
}
