package com.melnevo.index.metrics.threshold;

import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdGroup;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdIdentifier;

/**
 * Selects the threshold of a configuration that applies to a metric of an element: among the thresholds of the metric
 * for the kind of the element whose sub path contains the element, the one with the longest sub path.
 */
public final class MetricThresholdSelectionUtils {

	private MetricThresholdSelectionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the best matching threshold of the metric (by its name) for the element. */
	public static Optional<MetricThresholdIdentifier> findBestMatchingThresholdInConfiguration(
			MetricThresholdConfiguration configuration, String metricName, UniformPath uniformPath) {
		return findBestMatchingThreshold(configuration, threshold -> threshold.getMetricName().equals(metricName),
				uniformPath);
	}

	/** Returns the best matching threshold with the display name for the element. */
	public static Optional<MetricThresholdIdentifier> findBestMatchingThresholdByDisplayName(
			MetricThresholdConfiguration configuration, String displayName, UniformPath uniformPath) {
		return findBestMatchingThreshold(configuration, threshold -> threshold.getDisplayName().equals(displayName),
				uniformPath);
	}

	/** Returns the best matching threshold among those the predicate accepts. */
	private static Optional<MetricThresholdIdentifier> findBestMatchingThreshold(
			MetricThresholdConfiguration configuration, Predicate<MetricThreshold> predicate,
			UniformPath uniformPath) {
		String path = uniformPath.toString();
		MetricThresholdIdentifier best = null;
		int bestSubPathLength = -1;
		for (MetricThresholdGroup group : configuration.getMetricThresholdGroups()) {
			for (MetricThreshold threshold : group.getMetricThresholdList()) {
				if (!predicate.test(threshold)
						|| threshold.getMetricSchemaSource().getPathType() != uniformPath.getType()) {
					continue;
				}
				int subPathLength = getMatchingSubPathLength(threshold.getSubPath(), path);
				if (subPathLength > bestSubPathLength) {
					best = new MetricThresholdIdentifier(group, threshold);
					bestSubPathLength = subPathLength;
				}
			}
		}
		return Optional.ofNullable(best);
	}

	/** Returns the length of the sub path if it contains the path (0 without sub path), else -1. */
	private static int getMatchingSubPathLength(@Nullable String subPath, String path) {
		if (subPath == null || subPath.isEmpty()) {
			return 0;
		}
		if (path.equals(subPath) || path.startsWith(subPath + "/")) {
			return subPath.length();
		}
		return -1;
	}
}
