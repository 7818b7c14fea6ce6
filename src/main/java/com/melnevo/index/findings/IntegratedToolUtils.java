package com.melnevo.index.findings;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.ProcessUtils;

/** Utility methods for the analysis tools that Melnevo runs itself (integrated tools). */
public final class IntegratedToolUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private IntegratedToolUtils() {
		// utility class
	}

	/**
	 * Runs the tool for a purpose other than analyzing code (e.g. listing its checks) and returns its exit code and
	 * standard output.
	 *
	 * @throws UncheckedIOException if the tool can't be started (e.g. its executable is missing).
	 */
	public static Pair<Integer, String> getNonAnalysisCommandLineOutput(String executable, String[] arguments) {
		String[] command = new String[arguments.length + 1];
		command[0] = executable;
		System.arraycopy(arguments, 0, command, 1, arguments.length);
		try {
			ProcessUtils.ExecutionResult result = ProcessUtils.execute(command);
			if (result.getReturnCode() != 0) {
				LOGGER.warn("{} exited with code {}: {}", String.join(" ", command), result.getReturnCode(),
						result.getStderr());
			}
			return new Pair<>(result.getReturnCode(), result.getStdout());
		} catch (IOException e) {
			throw new UncheckedIOException("Could not run " + String.join(" ", command) + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Logs that the tool timed out on the given file. If a backup directory is given, the directories of the tool's
	 * setup are copied into a new subdirectory of it, so that the timeout can be reproduced.
	 */
	public static void reportTimeout(String message, String errorOutput, String mainFile, List<File> setupDirectories,
			String toolName, @Nullable File setupBackupDirectory) {
		LOGGER.warn("{} timed out on {}: {}\nError output:\n{}", toolName, mainFile, message, errorOutput);
		if (setupBackupDirectory == null) {
			return;
		}
		Path backup = setupBackupDirectory.toPath().resolve(toolName + "-" + System.currentTimeMillis());
		try {
			for (File directory : setupDirectories) {
				copyDirectory(directory.toPath(), backup.resolve(directory.getName()));
			}
			LOGGER.warn("The setup of {} for {} was copied to {}", toolName, mainFile, backup);
		} catch (IOException e) {
			LOGGER.error("Could not back up the setup of " + toolName + " to " + backup + ": " + e.getMessage(), e);
		}
	}

	private static void copyDirectory(Path source, Path target) throws IOException {
		try (Stream<Path> paths = Files.walk(source)) {
			for (Path path : paths.toList()) {
				Path copy = target.resolve(source.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(path, copy);
				}
			}
		}
	}

	/**
	 * Groups the findings (by uniform path) by the code scopes of their elements. Findings of paths without element
	 * belong to the default code scope.
	 */
	public static CodeScopeAware<ListMap<String, IndexFinding>> splitFindingsByCodeScope(
			List<? extends BasicTokenElementInfo> tokenElements, ListMap<String, IndexFinding> findings) {
		Map<String, CodeScopeName> codeScopeByPath = new HashMap<>();
		for (BasicTokenElementInfo element : tokenElements) {
			if (element != null) {
				codeScopeByPath.put(element.getUniformPath(), CodeScopeDetail.getCodeScopeNameFromTokenElement(element));
			}
		}
		Map<CodeScopeName, ListMap<String, IndexFinding>> findingsByCodeScope = new HashMap<>();
		for (String path : findings.getKeys()) {
			CodeScopeName codeScope = codeScopeByPath.getOrDefault(path, CodeScopeAware.DEFAULT_CODE_SCOPE);
			findingsByCodeScope.computeIfAbsent(codeScope, ignored -> new ListMap<>()).addAll(path,
					findings.getCollection(path));
		}
		return CodeScopeAware.fromMap(findingsByCodeScope);
	}
}
