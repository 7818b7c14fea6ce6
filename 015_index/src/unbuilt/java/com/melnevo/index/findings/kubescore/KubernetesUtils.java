/*
 * Static helpers for the Kubernetes integration. They turn untyped values loaded from YAML into
 * typed lists and maps, parse a manifest into a KubernetesEntity, read the configured kustomize
 * and helm paths, and run external tools. They also split tool error output into parse log
 * entries, fetch file text from the token element cache, and classify paths by file name. The
 * converters reject wrongly shaped input by throwing IllegalArgumentException rather than
 * returning null.
 */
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
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Utils class for common methods used in context of the Kubernetes integration.
 */
public class KubernetesUtils {

	static List<Map<String, Object>> convertToListMap(Object object) {
		if (object instanceof List<?> list) {
			// Null elements are dropped before conversion, so a YAML list such as [a-map, null]
			// yields one map. Each remaining element goes through convertToMap, so a single
			// non-map element makes the whole call throw. The result of Stream.toList is
			// unmodifiable.
			return list.stream().filter(Objects::nonNull).map(KubernetesUtils::convertToMap).toList();
		} else {
			throw new IllegalArgumentException("Object could not be cast to list map.");
		}
	}

	static List<String> convertToStringList(Object object) throws IllegalArgumentException {
		if (object instanceof List<?> list) {
			// Null elements are dropped; every other element is cast to String, so a YAML number
			// element fails with ClassCastException rather than IllegalArgumentException.
			return list.stream().filter(Objects::nonNull).map(listElement -> (String) listElement).toList();
		} else {
			throw new IllegalArgumentException("Object could not be cast to string list.");
		}
	}
	
	static Map<String, Object> convertToMap(Object object) throws IllegalArgumentException {
		if (object instanceof Map<?, ?> map) {
			Map<String, Object> result = new HashMap<>();
			for (Map.Entry<?, ?> mapEntry : map.entrySet()) {
				// Keys are cast to String, so a non-string key fails with ClassCastException;
				// values are copied as they are and not converted, so nested maps remain untyped.
				result.put((String) mapEntry.getKey(), mapEntry.getValue());
			}
			return result;
		} else {
			throw new IllegalArgumentException("Object could not be cast to string map.");
		}
	}

	/**
	 * Parses the content of the given file into a {@link KubernetesEntity}.
	 */
	public static @Nullable KubernetesEntity readEntityContent(String uniformPath, String entityContent) {
		return YamlUtils.readFileContent(uniformPath, entityContent, KubernetesEntity.class);
	}

	/**
	 * Loads the path to the kustomize executable from the {@link MelnevoSystemProperties}
	 */
	public static String loadConfiguredKustomizeExe() {
		return MelnevoSystemProperties.KUSTOMIZE_EXE_PATH.getValue();
	}

	/**
	 * Loads the path to the helm executable from the {@link MelnevoSystemProperties}
	 */
	public static String loadConfiguredHelmExe() {
		return MelnevoSystemProperties.HELM_EXE_PATH.getValue();
	}

	/**
	 * Creates parse log entries for a given process output.
	 */
	public static List<ParseLogEntry> createParseLogEntries(String affectedTool, String error, String uniformPath,
			CommitDescriptor schedulingCommit) {
		// Produces one entry per line of the error text, each prefixed with the tool name and a
		// space; a two-line stderr from "Kustomize" yields two entries, each starting "Kustomize
		// ".
		return StringUtils.splitLinesAsList(error).stream()
				.map(errorLine -> new ParseLogEntry(EParseLogOrigin.KUBE_SCORE, affectedTool + " " + errorLine,
						uniformPath, schedulingCommit, 0))
				.toList();
	}

	/**
	 * Retrieves the file contents from the {@link TokenElementIndexCache} for a given uniform path.
	 */
	public static String getContentForUniformPath(String uniformPath, TokenElementIndexCache contentIndexCache) throws StorageException {
		TokenElementInfo fileContent = contentIndexCache
				.getTokenElementInfo(UniformPathCompatibilityUtil.convert(uniformPath));
		// A path missing from the cache fails this assertion instead of returning null, so callers
		// need not handle a null text.
		CCSMAssert.isNotNull(fileContent, "No token element found for uniform path" + uniformPath);
		return fileContent.getText();
	}

	/**
	 * Executes a Kubernetes process with no input.
	 */
	public static ProcessUtils.ExecutionResult executeKubernetesProcess(List<String> commands) throws IOException {
		return executeKubernetesProcess(commands, null);
	}

	/**
	 * Executes a Kubernetes process with input.
	 */
	public static ProcessUtils.ExecutionResult executeKubernetesProcess(List<String> commands, String input)
			throws IOException {
		// Passes 600 as the timeout argument to ProcessUtils.execute; the overload without input
		// passes null as the input.
		return ProcessUtils.execute(new ProcessBuilder(commands), input, 600L);
	}

	public static boolean isHelmChart(String uniformPath) {
		return isExpectedResourceType(uniformPath, "Chart");
	}

	public static boolean isKustomization(String uniformPath) {
		return isExpectedResourceType(uniformPath, "kustomization");
	}

	private static boolean isExpectedResourceType(String uniformPath, String expectedFileNameWithoutExtension) {
		// Matches only the file name with its extension removed, using case-sensitive equals, so
		// the directory is ignored and "Kustomization.yaml" is not treated as a kustomization.
		return FileSystemUtils.getFilenameWithoutExtension(UniformPathUtils.getElementName(uniformPath))
				.equals(expectedFileNameWithoutExtension);
	}
}
