package com.melnevo.index.findings.kubescore;

import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.parse_log.EParseLogOrigin;
import com.melnevo.index.parse_log.ParseLogEntry;
import com.melnevo.core.utils.YamlUtils;
import com.melnevo.index.findings.kubescore.entitites.KubernetesEntity;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.lang.Markdown;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Contains all necessary parsing logic to parse files into necessary kubernetes
 * entities.
 */
public final class KubernetesUtils {

	/**
	 * Matches case-insensitively, so "Line 12" and "line  12" both give line 12.
	 */
	private static final Pattern LINE_NUMBER_PATTERN = Pattern.compile("(?i)line\\s+(\\d+)");

	/**
	 * Throws IllegalArgumentException if the object is not a list, or if an element is not a map.
	 */
	static List<Map<String, Object>> convertToListMap(Object object) {
		if (object instanceof List<?> list) {
			// Filter null values for maps which have keys without values like
			// "spec.containers.resources" or "spec.hostAliases.hostnames"
			return list.stream().filter(Objects::nonNull).map(KubernetesUtils::convertToMap).toList();
		}

		throw new IllegalArgumentException("Object could not be cast to list map.");
	}

	/**
	 * A non-String element throws ClassCastException, not IllegalArgumentException.
	 */
	static List<String> convertToStringList(Object object) throws IllegalArgumentException {
		if (object instanceof List<?> list) {
			// Filter null values, because of same reason as above.
			return list.stream().filter(Objects::nonNull).map(listElement -> (String) listElement).toList();
		}

		throw new IllegalArgumentException("Object could not be cast to string list.");
	}

	/**
	 * A non-String key throws ClassCastException.
	 */
	static Map<String, Object> convertToMap(Object object) throws IllegalArgumentException {
		if (object instanceof Map<?, ?> map) {
			// Map to a map with strings as keys instead of generic stuff
			Map<String, Object> result = new HashMap<>();
			for (Map.Entry<?, ?> mapEntry : map.entrySet()) {
				// For kubernetes only string keys are allowed.
				result.put((String) mapEntry.getKey(), mapEntry.getValue());
			}
			return result;
		}

		throw new IllegalArgumentException("Object could not be cast to string map.");
	}

	/**
	 * @return a high level kubernetes entity for the given file content OR null if
	 *         an error occured.
	 */
	public static @Nullable KubernetesEntity readEntityContent(String uniformPath,
			String entityContent) {
		return YamlUtils.readFileContent(uniformPath, entityContent, KubernetesEntity.class);
	}

	/**
	 * Loads the configured kustomize executable path from system properties.
	 *
	 * @return The path to the kustomize executable.
	 */
	public static String loadConfiguredKustomizeExe() {
		return MelnevoSystemProperties.KUSTOMIZE_EXE_PATH.getValue();
	}

	/**
	 * Loads the configured helm executable path from system properties.
	 *
	 * @return The path to the helm executable.
	 */
	public static String loadConfiguredHelmExe() {
		return MelnevoSystemProperties.HELM_EXE_PATH.getValue();
	}

	/**
	 * Creates a parse log entry for the given error message and uniform path.
	 *
	 * @param errorMessage       The error message to be included in the log entry.
	 * @param uniformPath        The path of the file containing the error.
	 * @param schedulingCommit   The commit that triggered the manifest build.
	 * @return A ParseLogEntry containing the error message and file path.
	 */
	public static ParseLogEntry createParseLogEntry(String errorMessage, String uniformPath, CommitDescriptor schedulingCommit) {
		// Only the first "line N" in the message is used. Without one, the line number stays 0.
		Matcher matcher = LINE_NUMBER_PATTERN.matcher(errorMessage);
		int lineNumber = 0;
		if (matcher.find()) {
			// A number too large for an int makes parseInt throw NumberFormatException.
			lineNumber = Integer.parseInt(matcher.group(1));
		}

		return new ParseLogEntry(EParseLogOrigin.KUBE_SCORE, errorMessage, uniformPath, schedulingCommit, lineNumber);
	}

	/**
	 * Retrieves the content for a given uniform path from the content index cache.
	 *
	 * @param uniformPath       The uniform path of the file.
	 * @param contentIndexCache The cache containing token element information.
	 * @return The text content of the file.
	 * @throws StorageException if an error occurs while accessing the storage.
	 */
	public static String getContentForUniformPath(String uniformPath, TokenElementIndexCache contentIndexCache)
			throws StorageException {
		// since all the token elements index will return all entries for any match with
		// the pattern, we need to convert it into an index path
		TokenElementInfo value = contentIndexCache
				.getTokenElementInfo(UniformPathCompatibilityUtil.convert(uniformPath));
		// Fails with an assertion if the path is not in the cache.
		CCSMAssert.isNotNull(value, "No token element found for uniform path" + uniformPath);
		return value.getText();
	}

	/**
	 * Executes a process with the given commands.
	 * 
	 * @param commands The list of commands to execute.
	 * @return The execution result containing the output and return code.
	 * @throws IOException if an I/O error occurs.
	 */
	public static ProcessUtils.ExecutionResult executeKubernetesProcess(List<String> commands) throws IOException {
		return executeKubernetesProcess(commands, null);
	}

	/**
	 * Executes a process with the given commands and input.
	 * 
	 * @param commands The list of commands to execute.
	 * @param input    The input to pass to the process.
	 * @return The execution result containing the output and return code.
	 * @throws IOException if an I/O error occurs.
	 */
	public static ProcessUtils.ExecutionResult executeKubernetesProcess(List<String> commands, String input)
			throws IOException {
		return executeKubernetesProcess(new ProcessBuilder(commands), input);
	}

	/**
	 * Executes a process with the given {@link ProcessBuilder} and input, using a
	 * timeout of 600 seconds, since larger helm charts can take some time to gather
	 * all their dependencies.
	 * 
	 * @param builder The {@link ProcessBuilder} to execute the process.
	 * @param input   The input to pass to the process.
	 * @return The execution result containing the output and return code.
	 * @throws IOException if an I/O error occurs.
	 */
	public static ProcessUtils.ExecutionResult executeKubernetesProcess(ProcessBuilder builder, @Nullable String input) throws IOException {
		// The third argument is the timeout in seconds.
		return ProcessUtils.execute(builder, input, 600L);
	}

	/**
	 * @return true if the given uniform path represents a Helm chart.
	 */
	public static boolean isHelmChart(String uniformPath) {
		// Compares only the file name without its extension, so "Chart.yaml", "Chart.yml" and
		// "Chart" all match in any directory. The match is case-sensitive.
		return isExpectedResourceType(uniformPath, "Chart");
	}

	/**
	 * @return true if the given uniform path represents a Kustomize overlay.
	 */
	public static boolean isKustomization(String uniformPath) {
		return isExpectedResourceType(uniformPath, "kustomization");
	}

	/**
	 * This method ensures, that the {@code uniformPath} lies within the directory,
	 * which is the same directory as the {@code helmChartPath}.
	 *
	 * @param uniformPath   an arbitrary file within the project
	 * @param helmChartPath a path which is assumed to be a {@code Chart.yaml} file
	 * @return {@code true} if the {@code uniformPath} points to a file which is in
	 *         the same directory as the {@code helmChartPath}.
	 */
	public static boolean isInHelmChartDirectory(String uniformPath, String helmChartPath) {
		// For a chart at the project root, the prefix is empty and every file matches.
		return uniformPath.startsWith(getDirectoryPathPrefix(UniformPathUtils.getParentPath(helmChartPath)));
	}

	/**
	 * This method just takes a path to a directory and inserts a {@code /} at its
	 * end, so you can prefix test comparisons with the full directory. This would
	 * prevent mismatches, if you have directories with the same prefix.
	 * <p>
	 * Since the root directory is represented by an empty string, we return directly
	 * a blank string, if the specified directory is empty. It could mean that we will
	 * perform startsWith("") comparisons, which will match all.
	 *
	 * @param directory a path to directory.
	 * @return a new string matching the directory as strict prefix.
	 */
	public static String getDirectoryPathPrefix(String directory) {
		// Adding the separator stops "app" from matching "application/x". For example, "app"
		// becomes "app/".
		if (directory.isEmpty() || directory.endsWith(UniformPathUtils.SEPARATOR)) {
			return directory;
		} else {
			return directory + UniformPathUtils.SEPARATOR;
		}
	}

	private static boolean isExpectedResourceType(String uniformPath, String expectedFileNameWithoutExtension) {
		return FileSystemUtils.getFilenameWithoutExtension(UniformPathUtils.getElementName(uniformPath))
				.equals(expectedFileNameWithoutExtension);
	}

	/**
	 * Appends the origin path as an HTML comment to the message, so that the
	 * source of a finding in rendered manifests can be identified.
	 * @param message findings message.
	 * @param originPath uniform path to be appended as a comment.
	 * @return The input message with the origin path as comment.
	 */
	public static String appendOriginPathAsComment(@Markdown String message, @Nullable String originPath) {
		if (originPath != null) {
			// The path is placed into the comment as it is, without escaping.
			message += " <!-- " + originPath + " -->";
		}
		return message;
	}

	private KubernetesUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
