package com.melnevo.service.audit;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.MetricDirectorySchema;

import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.service.audit.RedundantLiteralService.RedundantLiteralInfo;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;

/**
 * Builds the treemap of the files below a path that shows the occurrences of redundant literals in each file (blue, or
 * darker the more occurrences with color gradation).
 */
public class RedundantLiteralTreeMapBuilder extends HitCountTreeMapBuilderBase {

	/** The number of occurrences of redundant literals per file. */
	private final Map<String, Integer> occurrencesByPath = new HashMap<>();

	/** The number of redundant literals per file. */
	private final Map<String, Integer> literalsByPath = new HashMap<>();

	/** Constructor for the files of the metric directory, whose metrics have the given schema. */
	public RedundantLiteralTreeMapBuilder(MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema schema,
			int areaMetricIndex, List<RedundantLiteralInfo> redundantLiterals, boolean isColorGradationActive) {
		super(metricDirectoryIndex, schema, areaMetricIndex,
				new MetricTreemapBuilderParameters(null, null, -1, null, Color.BLUE), isColorGradationActive);
		for (RedundantLiteralInfo literal : redundantLiterals) {
			literal.occurrencesByUniformPath().forEach((uniformPath, occurrences) -> {
				occurrencesByPath.merge(uniformPath, occurrences, Integer::sum);
				literalsByPath.merge(uniformPath, 1, Integer::sum);
			});
		}
	}

	@Override
	protected Map<String, Integer> countHits() {
		return occurrencesByPath;
	}

	@Override
	protected String describeHits(String uniformPath, int hits) {
		return hits + " occurrences of " + literalsByPath.get(uniformPath) + " redundant literals.";
	}

	@Override
	protected String describeNoHits() {
		return "No redundant literals.";
	}
}
