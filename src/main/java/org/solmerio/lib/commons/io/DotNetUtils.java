package org.solmerio.lib.commons.io;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

/** Utility methods concerning the .NET runtime. */
public final class DotNetUtils {

	/** Seconds to wait for the dotnet executable to answer. */
	private static final int TIMEOUT_SECONDS = 60;

	private DotNetUtils() {
		// utility class
	}

	/**
	 * Checks whether the dotnet executable can be run.
	 *
	 * @return null if dotnet is installed, otherwise a message describing the problem.
	 */
	public static @Nullable String checkDotnetIsInstalled() {
		try {
			ProcessUtils.ExecutionResult result = ProcessUtils.execute(new ProcessBuilder("dotnet", "--version"), null,
					TIMEOUT_SECONDS);
			if (result.terminatedByTimeoutOrInterruption()) {
				return "Checking the .NET installation timed out.";
			}
			if (result.getReturnCode() != 0) {
				return "The .NET runtime does not work properly (exit code " + result.getReturnCode() + "): "
						+ result.getStderr();
			}
			return null;
		} catch (IOException e) {
			return "The .NET runtime (dotnet) must be installed and on the PATH: " + e.getMessage();
		}
	}
}
