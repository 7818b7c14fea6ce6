package com.melnevo.index.configuration.tools;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.version.Version;

/** Utilities for the linters (ESLint, SonarLint for JavaScript/TypeScript) that run on Node.js. */
public final class NodeJsLinterUtils {

	/** The name of the Node.js executable (found on the PATH). */
	public static final String NODE_EXECUTABLE = "node";

	/** How long `node --version` may take. */
	private static final long VERSION_TIMEOUT_SECONDS = 30;

	/** The version printed by `node --version`, e.g. "v18.17.0". */
	private static final Pattern VERSION_PATTERN = Pattern.compile("v?(\\d+(?:\\.\\d+)*)");

	/**
	 * The Node.js installation found on the system.
	 *
	 * @param nodeJsPath the path of the executable
	 * @param version    its version
	 */
	public record NodeJsInfo(Path nodeJsPath, Version version) {
	}

	private NodeJsLinterUtils() {
		// utility class
	}

	/**
	 * Returns the Node.js installation found on the system's PATH, with its version.
	 *
	 * @throws ProjectConfigurationException if there is none or its version can't be determined
	 */
	public static NodeJsInfo getNodeJSFromSystem() throws ProjectConfigurationException {
		Path executable = findOnPath();
		if (executable == null) {
			throw new ProjectConfigurationException("Node.js (" + NODE_EXECUTABLE + ") was not found on the PATH.");
		}
		ProcessBuilder processBuilder = new ProcessBuilder(List.of(executable.toString(), "--version"));
		AnalysisToolsConfigurationUtils.preventUsageOfJemalloc(processBuilder);
		ProcessUtils.ExecutionResult result;
		try {
			result = ProcessUtils.execute(processBuilder, null, VERSION_TIMEOUT_SECONDS);
		} catch (IOException e) {
			throw new ProjectConfigurationException("Node.js could not be executed (" + executable + ")", e);
		}
		if (result.terminatedByTimeoutOrInterruption() || result.getReturnCode() != 0) {
			throw new ProjectConfigurationException("Node.js (" + executable + ") failed: " + result);
		}
		Matcher matcher = VERSION_PATTERN.matcher(result.getStdout().trim());
		if (!matcher.lookingAt()) {
			throw new ProjectConfigurationException(
					"Could not read the version of Node.js (" + executable + "): " + result.getStdout());
		}
		try {
			return new NodeJsInfo(executable, Version.parseVersion(matcher.group(1)));
		} catch (FormatException e) {
			throw new ProjectConfigurationException(
					"Could not read the version of Node.js (" + executable + "): " + result.getStdout(), e);
		}
	}

	/** Returns the Node.js executable on the PATH, or null. */
	private static @Nullable Path findOnPath() {
		String path = System.getenv("PATH");
		if (path == null) {
			return null;
		}
		for (String directory : path.split(File.pathSeparator)) {
			if (directory.isEmpty()) {
				continue;
			}
			for (String name : List.of(NODE_EXECUTABLE, NODE_EXECUTABLE + ".exe")) {
				File candidate = new File(directory, name);
				if (candidate.isFile() && candidate.canExecute()) {
					return candidate.toPath().toAbsolutePath();
				}
			}
		}
		return null;
	}
}
