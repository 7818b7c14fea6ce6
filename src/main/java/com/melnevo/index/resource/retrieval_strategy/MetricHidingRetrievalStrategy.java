package com.melnevo.index.resource.retrieval_strategy;

import java.util.List;
import java.util.function.Predicate;

/** Shows only the metrics of another strategy whose names one of the predicates accepts. */
public class MetricHidingRetrievalStrategy extends MetricReorderingRetrievalStrategy {

	/** Constructor. */
	private MetricHidingRetrievalStrategy(IMetricRetrievalStrategy delegate, List<Predicate<String>> shownMetrics) {
		super(delegate, schema -> schema.getEntries().stream()
				.filter(entry -> shownMetrics.stream().anyMatch(shown -> shown.test(entry.getName()))).toList());
	}

	/** Returns a strategy showing only the metrics of the strategy whose names one of the predicates accepts. */
	public static MetricHidingRetrievalStrategy ofMetrics(List<Predicate<String>> shownMetrics,
			IMetricRetrievalStrategy strategy) {
		return new MetricHidingRetrievalStrategy(strategy, shownMetrics);
	}
}
