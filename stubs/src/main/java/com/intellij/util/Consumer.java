// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.util;

/** Stand-in: consumes values. */
@FunctionalInterface
public interface Consumer<T> {

	/** Consumes the value. */
	void consume(T value);
}
