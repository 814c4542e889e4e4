/*
 * Loads a native library when the class loads; distort passes a byte array to native code.
 */
package com.quanetia.biometric;

public class ZKBioPalmVeinDistort {
	
	static{
		System.loadLibrary("zkpalmveindistort");
	}
	public native void distort(byte [] data);
}
