/*
 * Global debug switch and a shared log tag for the palm library.
 */
package com.quanetia.palm.lib.utils;

public class DebugConfig {
	public static final boolean DEBUG=true;
	public static final String TAG="ZKFacePalm";
}
