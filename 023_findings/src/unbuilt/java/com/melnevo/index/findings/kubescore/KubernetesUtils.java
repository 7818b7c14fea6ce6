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

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Helper Class to store and convert static methods with regard to kubernetes entities. */
public class KubernetesUtils {

	/**
	 * Converts an object into a list of maps. In this case, object is a list of objects that can be cast to a map. Each
	 * list entry is then a map with a String key and an Object value.
	 */
	static List<Map<String, Object>> convertToListMap(Object object) {
		if (object instanceof List<?> list) {
			// Null list elements are skipped; a non-map element throws IllegalArgumentException
			// from convertToMap.
			return list.stream().filter(Objects::nonNull).map(KubernetesUtils::convertToMap).toList();
		} else {
			throw new IllegalArgumentException("Object could not be cast to list map.");
		}
	}

	/**
	 * Converts an object into a string list. In this case, object is a list of strings. Each entry is a String.
	 */
	static List<String> convertToStringList(Object object) throws IllegalArgumentException {
		if (object instanceof List<?> list) {
			// Null elements are skipped; a non-string element throws ClassCastException, not
			// IllegalArgumentException.
			return list.stream().filter(Objects::nonNull).map(listElement -> (String) listElement).toList();
		} else {
			throw new IllegalArgumentException("Object could not be cast to string list.");
		}
	}

	/**
	 * Converts an object to a string map. The map keys are of type String, the map values of type Object.
	 */
	static Map<String, Object> convertToMap(Object object) throws IllegalArgumentException {
		if (object instanceof Map<?, ?> map) {
			Map<String, Object> result = new HashMap<>();
			for (Map.Entry<?, ?> mapEntry : map.entrySet()) {
				// A non-string key throws ClassCastException. Values are copied as they are,
				// without conversion.
				result.put((String) mapEntry.getKey(), mapEntry.getValue());
			}
			return result;
		} else {
			throw new IllegalArgumentException("Object could not be cast to string map.");
		}
	}

	/**
	 * Reads the given file content as a kubernetes entity. May return null.
	 */
	public static @Nullable KubernetesEntity readEntityContent(String uniformPath, String entityContent) {
		return YamlUtils.readFileContent(uniformPath, entityContent, KubernetesEntity.class);
	}

	/**
	 * Returns the path to a configured kustomize executable.
	 */
	public static String loadConfiguredKustomizeExe() {
		return MelnevoSystemProperties.KUSTOMIZE_EXE_PATH.getValue();
	}

	/**
	 * Returns the path to a configured Helm executable.
	 */
	public static String loadConfiguredHelmExe() {
		return MelnevoSystemProperties.HELM_EXE_PATH.getValue();
	}

	/**
	 * Parse log entries are all tagged with the kube-score origin and 0 as the last argument.
	 */
	public static ParseLogEntry createParseLogEntry(String error, String uniformPath, CommitDescriptor schedulingCommit) {
		return new ParseLogEntry(EParseLogOrigin.KUBE_SCORE, error, uniformPath, schedulingCommit, 0);
	}

	/**
	 * Gets the content of a file for a given uniform path.
	 */
	public static String getContentForUniformPath(String uniformPath, TokenElementIndexCache contentIndexCache)
			throws StorageException {
		TokenElementInfo value =
				contentIndexCache.getTokenElementInfo(UniformPathCompatibilityUtil.convert(uniformPath));
		// A path that is missing from the cache fails this assertion instead of returning null.
		CCSMAssert.isNotNull(value, "No token element found for uniform path" + uniformPath);
		return value.getText();
	}

	public static ProcessUtils.ExecutionResult executeKubernetesProcess(List<String> commands) throws IOException {
		return executeKubernetesProcess(commands, null);
	}

	/**
	 * Executes the given command via the command line. The second parameter can be a string, which will be redirected
	 * to std in during process execution.
	 */
	public static ProcessUtils.ExecutionResult executeKubernetesProcess(List<String> commands, String input) throws IOException {
		// Each process gets a fixed limit of 600, passed to ProcessUtils.execute; a null input
		// means nothing is written to stdin.
		return ProcessUtils.execute(new ProcessBuilder(commands), input, 600);
	}

	/**
	 * Whether the given file is a Helm chart, which is indicated by the file's name being "Chart".
	 */
	public static boolean isHelmChart(String uniformPath) {
		return isExpectedResourceType(uniformPath, "Chart");
	}

	/**
	 * Whether the given file is a Kustomization, which is indicated by the file's name being "kustomization".
	 */
	public static boolean isKustomization(String uniformPath) {
		return isExpectedResourceType(uniformPath, "kustomization");
	}

	/**
	 * Returns whether the given file is a resource type as indicated by the expected name without extension.
	 */
	private static boolean isExpectedResourceType(String uniformPath, String expectedFileNameWithoutExtension) {
		// Matching is case-sensitive and ignores the extension, so both "Chart.yaml" and
		// "Chart.yml" match, but "chart.yaml" does not.
		return FileSystemUtils.getFilenameWithoutExtension(UniformPathUtils.getElementName(uniformPath))
				.equals(expectedFileNameWithoutExtension);
	}
}
