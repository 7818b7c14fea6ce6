// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.util;

/** Stand-in: a typed key of user data. */
public final class Key<T> {

	private final String name;

	private Key(String name) {
		this.name = name;
	}

	/** Creates a key with the given name; each call creates a distinct key. */
	public static <T> Key<T> create(String name) {
		return new Key<>(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
