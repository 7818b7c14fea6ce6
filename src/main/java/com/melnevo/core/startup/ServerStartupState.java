package com.melnevo.core.startup;

/**
 * Tracks whether the server has completed its startup, e.g. for readiness probes.
 */
public final class ServerStartupState {

	private static final ServerStartupState INSTANCE = new ServerStartupState();

	/** Whether the startup is complete. */
	private volatile boolean startupComplete;

	private ServerStartupState() {
		// singleton
	}

	/** Returns the singleton instance. */
	public static ServerStartupState getInstance() {
		return INSTANCE;
	}

	/** Marks the startup as complete. */
	public void markStartupComplete() {
		startupComplete = true;
	}

	/** Returns whether the startup is complete. */
	public boolean isStartupComplete() {
		return startupComplete;
	}
}
