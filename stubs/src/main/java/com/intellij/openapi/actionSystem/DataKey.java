// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.actionSystem;

/** Stand-in: a typed key of data in data contexts. */
public final class DataKey<T> {

	private final String name;

	private DataKey(String name) {
		this.name = name;
	}

	/** Creates the key with the name. */
	public static <T> DataKey<T> create(String name) {
		return new DataKey<>(name);
	}

	/** Returns the name, which is the data ID. */
	public String getName() {
		return name;
	}

	/** Returns whether the data ID is this key's. */
	public boolean is(String dataId) {
		return name.equals(dataId);
	}

	/** Returns the data of this key in the context, or null. */
	@SuppressWarnings("unchecked")
	public T getData(DataContext context) {
		return (T) context.getData(name);
	}
}
