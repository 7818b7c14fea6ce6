package com.melnevo.commons.utils;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

/**
 * A process-wide pool of strings, so that equal strings that are kept in large numbers (such as paths) share one
 * instance. Unlike {@link String#intern()}, the pooled strings are released once no longer used.
 */
public class StringPool {

	private static final Interner<String> INTERNER = Interners.newWeakInterner();

	private StringPool() {
		// static utility
	}

	/** Returns the pooled instance equal to the given string (null stays null). */
	public static String intern(String value) {
		if (value == null) {
			return null;
		}
		return INTERNER.intern(value);
	}
}
