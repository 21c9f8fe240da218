package com.dalverio.crypto.adv;

/**
 * Error log of the Asymmetric helpers: one line on standard error per call.
 */
public class Jlog {
	public static void writelog(String function, String format, Object[] args) {
		System.err.println(function + ": " + String.format(format, args));
	}
}
