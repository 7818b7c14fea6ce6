package com.melnevo.core.authenticate.base;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** A configured server of an authentication tool with the name (selector) of its option. */
public class NamedServer<ServerDescription extends ServerDescriptionBase> {

	/** The name of the server. */
	private final String name;

	/** The configuration of the server. */
	private final ServerDescription description;

	/** Constructor. */
	public NamedServer(String name, ServerDescription description) {
		this.name = name;
		this.description = description;
	}

	/** Returns the name of the server. */
	public String getName() {
		return name;
	}

	/** Returns the configuration of the server. */
	public ServerDescription getDescription() {
		return description;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof NamedServer<?> server && name.equals(server.name)
				&& description.getAuthenticationTool() == server.description.getAuthenticationTool();
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, description.getAuthenticationTool());
	}

	@Override
	public String toString() {
		return description.getAuthenticationTool() + " server " + name;
	}
}
