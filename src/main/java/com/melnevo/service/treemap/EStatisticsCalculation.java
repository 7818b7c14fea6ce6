/*
 * Selects how a treemap's summary statistic is computed from its method nodes. Each constant holds
 * a factory that builds a fresh stateful calculator from a request context parsed from JSON. The
 * caller feeds every node through updateStatistics and then reads getAverage. Each calculator
 * handles both findings nodes and coverage nodes, and the method- and area-based modes need the
 * context's violation threshold for coverage nodes.
 */
package com.melnevo.service.treemap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import jakarta.ws.rs.BadRequestException;

import java.util.IntSummaryStatistics;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.jspecify.annotations.Nullable;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;

/**
 * How the average and total values should be calculated. Most/all of them are
 * based on the default implementations in
 * {@link org.solmerio.lib.commons.treemap.ITreeMapNode}, but reworked to work with
 * Melnevo's TreeMapNodes.
 */
@ExportToTypeScript
public enum EStatisticsCalculation {
	/**
	 * Calculates the average findings or line coverage per method. This means, the
	 * average number of findings per method or the file's coverage percentage
	 * (covered-lines / coverable-lines).
	 */
	AVERAGE_BASED(context -> new AverageBaseStatisticsCalculator()),

	/** The percentage of methods with at least one finding/with low coverage. */
	METHOD_BASED(MethodBasedStatisticsCalculator::new),

	/**
	 * The percentage of total area (number of lines) in methods with findings/low
	 * coverage.
	 */
	AREA_BASED(AreaBasedStatisticsCalculator::new);

	/**
	 * Receives the request context; AVERAGE_BASED ignores it because it needs no threshold.
	 */
	private final Function<StatisticsCalculationContext, IStatisticsCalculator> calculatorFactory;

	EStatisticsCalculation(Function<StatisticsCalculationContext, IStatisticsCalculator> calculatorFactory) {
		this.calculatorFactory = calculatorFactory;
	}

	/**
	 * Returns a new calculator on each call, so accumulated totals are not shared between
	 * computations.
	 */
	IStatisticsCalculator createStatisticsCalculator(StatisticsCalculationContext context) {
		return calculatorFactory.apply(context);
	}

	interface IStatisticsCalculator {
		void updateStatistics(MethodBasedTreeMapNodeBase treeMapNode);

		double getAverage();
	}

	@SuppressWarnings("unused")
	static class StatisticsCalculationContext {
		@JsonProperty
		private final @Nullable Double coverageViolationThreshold;

		@JsonCreator
		public StatisticsCalculationContext(@JsonProperty @Nullable Double coverageViolationThreshold) {
			this.coverageViolationThreshold = coverageViolationThreshold;
		}

		/**
		 * Jackson parsing errors become BadRequestException, so malformed client input yields an
		 * HTTP 400 rather than a server error.
		 */
		static StatisticsCalculationContext fromJson(JsonNode jsonNode) {
			try {
				return JsonUtils.getJsonMapper().treeToValue(jsonNode, StatisticsCalculationContext.class);
			} catch (JacksonException e) {
				throw new BadRequestException(e);
			}
		}

		/**
		 * Fails with IllegalStateException when the threshold is absent; only the coverage
		 * branches of the method- and area-based calculators call it, so findings-only requests
		 * may omit it.
		 */
		public double getCoverageViolationThreshold() {
			Preconditions.checkState(this.coverageViolationThreshold != null,
					"No coverage violation threshold specified");
			return this.coverageViolationThreshold;
		}
	}

	private static class AverageBaseStatisticsCalculator implements IStatisticsCalculator {
		private double dividend;
		private double divisor;

		@Override
		public void updateStatistics(MethodBasedTreeMapNodeBase treeMapNode) {
			// There is no default branch, and a pattern switch must be exhaustive, so adding a
			// node subtype requires a new case here and in the other calculators.
			switch (treeMapNode) {
			case FindingsResolvedMethodTreeMapNode findingNode -> {
				dividend += findingNode.getNumberOfFindings();
				divisor += 1;
			}
			// Summing lines gives the ratio of totals, not the mean of per-method ratios: 8 of 10
			// and 0 of 5 give 8/15 ≈ 0.53 instead of 0.4.
			case CoverageMethodTreeMapNode coverageNode -> {
				dividend += coverageNode.getCoveredLines();
				divisor += coverageNode.getCoverableLines();
			}
			}
		}

		@Override
		public double getAverage() {
			// With no nodes seen, 0.0/0.0 evaluates to NaN.
			return dividend / divisor;
		}
	}

	private static class MethodBasedStatisticsCalculator implements IStatisticsCalculator {
		private final IntSummaryStatistics method = new IntSummaryStatistics();
		private final StatisticsCalculationContext context;

		public MethodBasedStatisticsCalculator(StatisticsCalculationContext context) {
			this.context = context;
		}

		@Override
		public void updateStatistics(MethodBasedTreeMapNodeBase treeMapNode) {
			// Each node contributes 1 if it violates and 0 otherwise, so the average is the
			// violating fraction: one violating method among three gives 0.333. With no nodes,
			// IntSummaryStatistics reports 0.
			boolean violatesThreshold = switch (treeMapNode) {
			case FindingsResolvedMethodTreeMapNode findingNode -> findingNode.getNumberOfFindings() > 0;
			case CoverageMethodTreeMapNode coverageNode ->
				coverageNode.getCoverage() < context.getCoverageViolationThreshold();
			};
			if (violatesThreshold) {
				method.accept(1);
			} else {
				method.accept(0);
			}
		}

		@Override
		public double getAverage() {
			return method.getAverage();
		}
	}

	private static class AreaBasedStatisticsCalculator implements IStatisticsCalculator {
		private final StatisticsCalculationContext context;
		private double affectedArea;
		private double wholeArea;

		public AreaBasedStatisticsCalculator(StatisticsCalculationContext context) {
			this.context = context;
		}

		@Override
		public void updateStatistics(MethodBasedTreeMapNodeBase treeMapNode) {
			// Every node counts toward the whole area, whether affected or not.
			wholeArea += treeMapNode.getArea();
			boolean affected = switch (treeMapNode) {
			case FindingsResolvedMethodTreeMapNode findingNode -> !findingNode.getFindings().isEmpty();
			case CoverageMethodTreeMapNode coverageNode ->
				coverageNode.getCoverage() < context.getCoverageViolationThreshold();
			};
			if (affected) {
				affectedArea += treeMapNode.getArea();
			}
		}

		@Override
		public double getAverage() {
			// Guards against 0/0 when no node has area; otherwise areas of 10 (affected) and 30
			// (not affected) give 10/40 = 0.25.
			if (wholeArea == 0) {
				return 0;
			}
			return affectedArea / wholeArea;
		}
	}
}
