package com.melnevo.index.findings;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.IMatchingPathsLookup;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for readers of reports of external analysis tools. It maps the file paths used in a report to the
 * uniform paths of the project via a {@link IMatchingPathsLookup}.
 */
public abstract class FindingReportAnalyzerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The lookup used to find the uniform paths of the files named in a report. */
	protected final IMatchingPathsLookup matchingPathsLookup;

	/** Cache of the looked-up paths; a path without a match is cached as {@code null}. */
	private final Map<String, @Nullable String> resolvedPaths = new HashMap<>();

	protected FindingReportAnalyzerBase(IMatchingPathsLookup matchingPathsLookup) {
		this.matchingPathsLookup = matchingPathsLookup;
	}

	/**
	 * Returns the uniform path that best matches the path from a report, or {@code null} if the project has no such
	 * file. Paths that cannot be resolved are logged once.
	 */
	protected @Nullable String resolveUniformPath(String reportPath) throws StorageException {
		String normalizedPath = normalizeReportPath(reportPath);
		if (resolvedPaths.containsKey(normalizedPath)) {
			return resolvedPaths.get(normalizedPath);
		}
		Optional<String> uniformPath = matchingPathsLookup.lookupBestPath(normalizedPath);
		if (uniformPath.isEmpty()) {
			LOGGER.debug("Could not find a file for the path '{}' of the report.", reportPath);
		}
		resolvedPaths.put(normalizedPath, uniformPath.orElse(null));
		return uniformPath.orElse(null);
	}

	/** Normalizes a path of a report: forward slashes and without leading "./". */
	protected static String normalizeReportPath(String reportPath) {
		String path = reportPath.replace('\\', '/');
		while (path.startsWith("./")) {
			path = path.substring(2);
		}
		return path;
	}
}
