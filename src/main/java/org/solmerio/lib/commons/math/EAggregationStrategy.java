package org.solmerio.lib.commons.math;

import java.util.Collection;

/** Ways to aggregate a collection of numbers into one number. */
public enum EAggregationStrategy {

	/** The minimum. */
	MIN(MathUtils::min),

	/** The maximum. */
	MAX(MathUtils::max),

	/** The arithmetic mean. */
	MEAN(MathUtils::mean),

	/** The median. */
	MEDIAN(MathUtils::median);

	/** Aggregates numbers. */
	@FunctionalInterface
	public interface IAggregator {

		/** Returns the aggregate of the values. */
		double aggregate(Collection<? extends Number> values);
	}

	/** The aggregator of this strategy. */
	private final IAggregator aggregator;

	EAggregationStrategy(IAggregator aggregator) {
		this.aggregator = aggregator;
	}

	/** Returns the aggregator of this strategy. */
	public IAggregator getAggregator() {
		return aggregator;
	}
}
