package com.melnevo.service.audit;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;

/**
 * Builds the treemap of the files below a path that shows which files use 3rd-party dependencies (all of them, or the
 * one the extractor selects), with the number of dependencies of a file as its hits.
 */
public class TechnologyTreeMapBuilder extends HitCountTreeMapBuilderBase {

	/** Extracts the dependencies of the files. */
	private final ThirdPartyDependencyExtractor dependencyExtractor;

	/** The dependencies per file, as extracted for the last treemap. */
	private Map<String, Set<String>> dependenciesByPath = Map.of();

	/** Constructor for the files of the metric directory, whose metrics have the given schema. */
	public TechnologyTreeMapBuilder(@Nullable Pattern includePattern, @Nullable Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema schema, int areaMetricIndex,
			int colorMetricIndex, @Nullable Object colorMetricDefaultValue, Color baseColor,
			ThirdPartyDependencyExtractor dependencyExtractor, boolean isColorGradationActive) {
		super(metricDirectoryIndex, schema, areaMetricIndex, new MetricTreemapBuilderParameters(includePattern,
				excludePattern, colorMetricIndex, colorMetricDefaultValue, baseColor), isColorGradationActive);
		this.dependencyExtractor = dependencyExtractor;
	}

	@Override
	protected Map<String, Integer> countHits() throws StorageException {
		dependenciesByPath = dependencyExtractor.retrieveDependenciesByFile();
		Map<String, Integer> hits = new HashMap<>();
		dependenciesByPath.forEach((uniformPath, dependencies) -> hits.put(uniformPath, dependencies.size()));
		return hits;
	}

	@Override
	protected String describeHits(String uniformPath, int hits) {
		return "Uses " + String.join(", ", dependenciesByPath.get(uniformPath));
	}

	@Override
	protected String describeNoHits() {
		return "No 3rd-party dependencies.";
	}
}
