package com.melnevo.index.resource;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.ArchitectureUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.resource.metrics.code_scopes.CodeScopesMetricsUtils;

/**
 * Resolves the paths of the virtual views on the code (architectures and code scopes) to the code paths they stand
 * for.
 */
public final class VirtualCodePathUtils {

	private VirtualCodePathUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the code paths the path stands for: the files mapped to an architecture element, the code path below a
	 * code scope, or the path itself for other paths.
	 */
	public static Set<UniformPath> resolveToCodePaths(UniformPath uniformPath,
			ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		String path = uniformPath.toString();
		Set<UniformPath> result = new HashSet<>();
		if (uniformPath.isArchitecturePath()) {
			for (String file : ArchitectureMetricsUtils.getLeafPaths(openMappingIndex(projectStorageSystem,
					historyAccessOption), path)) {
				result.add(UniformPathCompatibilityUtil.convert(file));
			}
		} else if (uniformPath.isCodeScopesPath()) {
			result.add(UniformPathCompatibilityUtil.convert(CodeScopesMetricsUtils.getCodePath(path)));
		} else {
			result.add(uniformPath);
		}
		return result;
	}

	/** Returns whether a path is one of the roots or lies below one of them. */
	public static Predicate<UniformPath> isIncludedInTree(Collection<UniformPath> roots) {
		Set<UniformPath> rootSet = new HashSet<>(roots);
		return path -> rootSet.stream().anyMatch(root -> root.hasDescendant(path));
	}

	/**
	 * Returns whether a code path lies in the tree of the code paths the (possibly virtual) path stands for; with no
	 * path (an optional request parameter left out), every path does.
	 */
	public static Predicate<UniformPath> includedInResolvedTree(@Nullable UniformPath uniformPath,
			ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		if (uniformPath == null) {
			return path -> true;
		}
		return isIncludedInTree(resolveToCodePaths(uniformPath, projectStorageSystem, historyAccessOption));
	}

	/** Returns the lookup of the paths of code files below the architecture element. */
	public static IVirtualPathLookup getVirtualPathLookup(ArchitectureUniformPath architecturePath,
			ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption)
			throws StorageException {
		Map<UniformPath, UniformPath> virtualPaths = new HashMap<>();
		ArchitectureMetricsUtils.getRecursivePathMappings(openMappingIndex(projectStorageSystem, historyAccessOption),
				architecturePath.toString())
				.forEach((file, mapping) -> virtualPaths.put(UniformPathCompatibilityUtil.convert(file),
						UniformPathCompatibilityUtil.convert(mapping)));
		return codePath -> Optional.ofNullable(virtualPaths.get(codePath));
	}

	/** Opens the mappings of files to architecture elements. */
	private static MetricsToArchitectureMetricsMappingIndex openMappingIndex(ProjectStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return projectStorageSystem.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class,
				historyAccessOption);
	}

	/** Looks up the path of a code file in a virtual view. */
	@FunctionalInterface
	public interface IVirtualPathLookup {

		/** Returns the path of the code file in the view, if the view contains the file. */
		Optional<UniformPath> lookupVirtualPath(UniformPath codePath);
	}
}
