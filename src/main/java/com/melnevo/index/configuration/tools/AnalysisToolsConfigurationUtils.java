package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Utilities for the configurations of external analysis tools that are run by Melnevo. */
public final class AnalysisToolsConfigurationUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The argument passed to the programs when checking their availability. */
	private static final String VERSION_ARGUMENT = "--version";

	/** How long a program may take to answer the availability check. */
	private static final long AVAILABILITY_CHECK_TIMEOUT_SECONDS = 30;

	/** The environment variable with the libraries preloaded into each process. */
	private static final String LD_PRELOAD = "LD_PRELOAD";

	private AnalysisToolsConfigurationUtils() {
		// utility class
	}

	/**
	 * Checks that the program of the given name (found on the PATH) is available: it is run with
	 * {@value #VERSION_ARGUMENT} and the predicate decides on its result.
	 *
	 * @param failIfUnavailable whether an unavailable program makes the check fail (else it is only logged)
	 */
	public static void checkProgramAvailability(String executableName,
			Predicate<ProcessUtils.ExecutionResult> isAvailable, boolean failIfUnavailable)
			throws ProjectConfigurationException {
		checkProgramAvailability(executableName, null, isAvailable, !failIfUnavailable, false);
	}

	/**
	 * Checks that the given program is available: it is run with {@value #VERSION_ARGUMENT} and the predicate decides
	 * on its result.
	 *
	 * @param executableName         the name of the program (used if no path is given)
	 * @param executablePath         the configured path of the program, or null/empty to use the name
	 * @param isAvailable            decides on the result of the run whether the program is available
	 * @param onlyLogIfUnavailable   whether an unavailable program is only logged instead of failing the check
	 * @param executablePathRequired whether a configured (absolute) path is required
	 * @throws ProjectConfigurationException if the program is not available (and the check fails in that case)
	 */
	public static void checkProgramAvailability(String executableName, @Nullable String executablePath,
			Predicate<ProcessUtils.ExecutionResult> isAvailable, boolean onlyLogIfUnavailable,
			boolean executablePathRequired) throws ProjectConfigurationException {
		String executable = executableName;
		if (!StringUtils.isEmpty(executablePath)) {
			if (executablePathRequired && !new File(executablePath).isAbsolute()) {
				fail("The path to " + executableName + " must be absolute, but is '" + executablePath + "'.",
						onlyLogIfUnavailable);
				return;
			}
			executable = executablePath;
		} else if (executablePathRequired) {
			fail("The path to " + executableName + " is not configured.", onlyLogIfUnavailable);
			return;
		}

		List<String> command = new ArrayList<>(List.of(executable, VERSION_ARGUMENT));
		ProcessBuilder processBuilder = new ProcessBuilder(command);
		preventUsageOfJemalloc(processBuilder);
		ProcessUtils.ExecutionResult result;
		try {
			result = ProcessUtils.execute(processBuilder, null, AVAILABILITY_CHECK_TIMEOUT_SECONDS);
		} catch (IOException e) {
			fail(executableName + " could not be executed (" + executable + "): " + e.getMessage(),
					onlyLogIfUnavailable);
			return;
		}
		if (!isAvailable.test(result)) {
			fail(executableName + " is not available or not usable (" + executable + "): " + result,
					onlyLogIfUnavailable);
		}
	}

	private static void fail(String message, boolean onlyLog) throws ProjectConfigurationException {
		if (onlyLog) {
			LOGGER.warn(message);
			return;
		}
		throw new ProjectConfigurationException(message);
	}

	/**
	 * Removes the jemalloc allocator from the libraries preloaded into the process started by the given builder: the
	 * server may run with jemalloc, which some tools (e.g. those bundling their own allocator) crash with.
	 */
	public static void preventUsageOfJemalloc(ProcessBuilder processBuilder) {
		Map<String, String> environment = processBuilder.environment();
		String preload = environment.get(LD_PRELOAD);
		if (preload == null || !preload.contains("jemalloc")) {
			return;
		}
		List<String> remaining = new ArrayList<>();
		for (String library : preload.split("[: ]")) {
			if (!library.isBlank() && !library.contains("jemalloc")) {
				remaining.add(library);
			}
		}
		if (remaining.isEmpty()) {
			environment.remove(LD_PRELOAD);
		} else {
			environment.put(LD_PRELOAD, String.join(":", remaining));
		}
	}
}
