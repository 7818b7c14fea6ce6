package com.melnevo.service.audit;

import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Determines the files of a project below a path, which may also be a path of an architecture. */
public final class ProjectFilesService {

	private ProjectFilesService() {
		// static only
	}

	/**
	 * Returns the paths of the files below the given path: for an architecture path the source files mapped to its
	 * components, else the files that the lookup finds for the path as prefix.
	 */
	public static List<String> determineFilePaths(UniformPath uniformPath,
			FunctionWithException<String, List<String>, StorageException> filesWithPrefixLookup,
			MetricsToArchitectureMetricsMappingIndex mappingIndex) throws StorageException {
		String path = uniformPath.toString();
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(path)) {
			return new ArrayList<>(ArchitectureMetricsUtils.getLeafPaths(mappingIndex, path));
		}
		return filesWithPrefixLookup.apply(path);
	}
}
