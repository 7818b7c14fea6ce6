package com.melnevo.core.authenticate.base;

/** Base class of the strategies that work with one server of an authentication tool. */
public abstract class AuthenticationToolStrategyBase<ServerDescription extends ServerDescriptionBase> {

	/** The server. */
	private final NamedServer<ServerDescription> server;

	/** Constructor. */
	protected AuthenticationToolStrategyBase(NamedServer<ServerDescription> server) {
		this.server = server;
	}

	/** Returns the server. */
	public NamedServer<ServerDescription> getServer() {
		return server;
	}
}
