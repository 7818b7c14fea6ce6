package org.solmerio.engine.index.resource.metrics.architecture;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;

/**
 * Utilities regarding architecture specific logic.
 */
public class ArchitectureMetricsUtils {

	/** Root path for all uniform paths which point to metrics declared for an architecture model. */
	// Must start and end with -
	public static final String ROOT_PATH_TO_ARCHITECTURES = "-architectures-";

	/** The file extension that is employed for architecture model definitions. */
	public static final String ARCHITECTURE_FILE_EXTENSION = ".architecture";

	/** Separator used between component and assigned file. */
	private static final String COMPONENT_TO_FILE_SEGMENT = "-src-";

	/** Separator used between component and assigned file. */
	public static final String COMPONENT_TO_FILE_SEPARATOR = "/" + COMPONENT_TO_FILE_SEGMENT + "/";

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns <code>true</code> if the given path starts with the
	 * {@link #ROOT_PATH_TO_ARCHITECTURES} prefix.
	 */
	public static boolean isArchitectureArtifactPath(String uniformPath) {
		return uniformPath.startsWith(ArchitectureMetricsUtils.ROOT_PATH_TO_ARCHITECTURES);
	}

	/** Returns if the given path represents the architecture artifact root path */
	public static boolean isArchitectureRootPath(String uniformPath) {
		// Only one trailing slash is ignored, so both "-architectures-" and "-architectures-/"
		// count as the root path.
		return StringUtils.stripSuffix(uniformPath, "/").equals(ROOT_PATH_TO_ARCHITECTURES);
	}

	/**
	 * Returns <code>true</code> if the given path points to metrics resulting
	 * from a architecture definition extraction. (Note that architecture
	 * definitions are assumed to comprise a single file).
	 */
	public static boolean isArchitectureDefinitionFile(String uniformPath) {
		return uniformPath.endsWith(ARCHITECTURE_FILE_EXTENSION);
	}

	/** Removes the prefix of a architecture artifact path. */
	public static String removeArchitecturePathPrefix(String uniformPath) {
		// A path ending in the separator has nothing after it; it is returned unchanged rather
		// than reduced to an empty string.
		if (uniformPath.endsWith(COMPONENT_TO_FILE_SEPARATOR)) {
			return uniformPath;
		}

		// Cuts at the first separator, so "-architectures-/a.architecture/Comp/-src-/src/Foo.java"
		// yields "src/Foo.java". Paths without a separator are returned unchanged.
		String pathWithoutArchitecturePrefix = getPathAfterSeparator(uniformPath, COMPONENT_TO_FILE_SEPARATOR);
		if (pathWithoutArchitecturePrefix != null) {
			return pathWithoutArchitecturePrefix;
		}
		return uniformPath;
	}

	/** {@link #removeArchitecturePathPrefix(String)} for {@link UniformPath}. */
	public static UniformPath removeArchitecturePathPrefix(UniformPath uniformPath) {
		// Non-architecture paths pass through unchanged. Architecture paths are re-rooted under
		// the code root, using only the part after the "-src-" segment.
		if (!uniformPath.isArchitecturePath()) {
			return uniformPath;
		}

		return UniformPath.codeRoot().resolve(uniformPath.getSubPathAfter(COMPONENT_TO_FILE_SEGMENT));
	}

	/**
	 * Returns the subsequence of the input string that appears after the first occurrence of an argument
	 * {@code separator}. If the input contains no occurrence of the separator, returns
	 * {@code null}.
	 */
	private static String getPathAfterSeparator(String uniformPath, String separator) {
		int separatorIndex = uniformPath.indexOf(separator);
		if (separatorIndex != -1) {
			return uniformPath.substring(separatorIndex + separator.length());
		}
		return null;
	}

	/**
	 * Returns the combination of currently traversed component path (for
	 * hierarchical elements it comprises the whole path) and a source file.
	 */
	public static String getCombinedPath(String currentComponentPath, String srcFilePath) {
		// For example, "A/B" and "x/Y.java" give "A/B/-src-/x/Y.java", which
		// removeArchitecturePathPrefix maps back to "x/Y.java".
		return currentComponentPath + COMPONENT_TO_FILE_SEPARATOR + srcFilePath;
	}

	/**
	 * Retrieves all source element paths which are below the passed architecture path by
	 * accessing all fitting mappings of the {@link MetricsToArchitectureMetricsMappingIndex}.
	 */
	public static Map<String, String> getRecursivePathMappings(MetricsToArchitectureMetricsMappingIndex index,
			String architecturePath) throws StorageException {

		// This is a prefix match, so mappings of nested sub-components are included too.
		List<String> mappings = index.getMappingsStartingWith(architecturePath);
		Map<String, String> result = new HashMap<>();

		for (String mapping : mappings) {
			// Index 0 holds the architecture path and index 1 holds the source path.
			String[] splitResult = MetricsToArchitectureMetricsMappingIndex.splitMapping(mapping);
			String uniformPath = splitResult[1];
			String architectureMappingPath = splitResult[0];
			// If a source path is mapped more than once, the later mapping in the list replaces
			// the earlier one, and both are logged.
			String oldValue = result.put(uniformPath, architectureMappingPath);
			if (oldValue != null) {
				LOGGER.warn("Duplicate architecture path for source path "
						+ ArchitectureMetricsUtils.removeArchitecturePathPrefix(architectureMappingPath) + ": ["
						+ oldValue + ", " + architectureMappingPath + "]");
			}
		}

		return result;
	}

	/**
	 * Returns the source element paths which are below the passed architecture path by
	 * accessing all fitting mappings of the {@link MetricsToArchitectureMetricsMappingIndex}.
	 */
	public static Set<String> getLeafPaths(MetricsToArchitectureMetricsMappingIndex mappingIndex,
			String architecturePath) throws StorageException {

		List<String> mappings = mappingIndex.getMappingsStartingWith(architecturePath);
		Set<String> mappedUniformPaths = new HashSet<>();

		for (String mapping : mappings) {
			String uniformPath = MetricsToArchitectureMetricsMappingIndex.splitMapping(mapping)[1];
			mappedUniformPaths.add(uniformPath);
		}
		// An empty result for a combined component-and-file path falls back to that file's own
		// path. Any other empty result stays empty.
		if (mappedUniformPaths.isEmpty()) {
			// Handle case that there is no direct mapping for a source path which is contained in the single directory
			// which is linked to an architecture component. This should be handled similar to a mapping to a single
			// component.
			if (architecturePath.contains(COMPONENT_TO_FILE_SEPARATOR)) {
				String uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(architecturePath);
				return CollectionUtils.asHashSet(uniformPath);
			}
			return CollectionUtils.emptySet();
		}
		return mappedUniformPaths;
	}

	/**
	 * Returns all source element paths which are mapped to an architecture element. If the passed uniform path is no
	 * architecture path, it is returned directly.
	 */
	public static Set<String> getArchitectureFreeSourcePaths(String uniformPath,
			SchemaAwareStorageSystem projectStorageSystem, HistoryAccessOption accessOption) throws StorageException {

		// A plain source path is its own only leaf, so no index is opened for it.
		if (!ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return CollectionUtils.asHashSet(uniformPath);
		}
		MetricsToArchitectureMetricsMappingIndex mappingIndex = projectStorageSystem
				.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, accessOption);

		return ArchitectureMetricsUtils.getLeafPaths(mappingIndex, uniformPath);
	}
}
