// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.util.messages;

/** Stand-in: a topic of a message bus whose listeners implement the given interface. */
public final class Topic<L> {

	private final String displayName;
	private final Class<L> listenerClass;

	private Topic(String displayName, Class<L> listenerClass) {
		this.displayName = displayName;
		this.listenerClass = listenerClass;
	}

	/** Creates a topic. */
	public static <L> Topic<L> create(String displayName, Class<L> listenerClass) {
		return new Topic<>(displayName, listenerClass);
	}

	/** Returns the interface of the listeners. */
	public Class<L> getListenerClass() {
		return listenerClass;
	}

	@Override
	public String toString() {
		return displayName;
	}
}
