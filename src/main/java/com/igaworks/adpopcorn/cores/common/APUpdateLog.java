package com.igaworks.adpopcorn.cores.common;

/**
 * Version of this SDK build, written to the log at startup and sent with custom events.
 */
public class APUpdateLog {
	public static final String SDK_VERSION = "1.0.0";
}
