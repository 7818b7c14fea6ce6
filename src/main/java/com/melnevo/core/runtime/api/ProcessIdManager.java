package com.melnevo.core.runtime.api;

import java.lang.management.ManagementFactory;

/**
 * Provides the id of this server process, unique among the processes of an installation (process id and host name).
 */
public final class ProcessIdManager {

	/** The id of this process. */
	private static final String PROCESS_ID = ManagementFactory.getRuntimeMXBean().getName();

	private ProcessIdManager() {
		// static utility
	}

	/** Returns the id of this process. */
	public static String getProcessId() {
		return PROCESS_ID;
	}
}
