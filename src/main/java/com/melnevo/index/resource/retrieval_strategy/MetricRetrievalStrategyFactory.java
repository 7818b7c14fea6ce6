/*
 * Maps a uniform path type to the strategy that serves its metrics, assembling layered strategies
 * by wrapping and combining simpler ones. Every overload funnels into the full one, filling in
 * null partitions, false for hidden metrics, a new schema retriever factory over the project
 * storage, or the path's own type. When hidden metrics are requested, spec-item, code,
 * architecture and code-scopes strategies become a combination of a public instance followed by a
 * hidden-only one. Code, architecture and code-scopes strategies are also wrapped to put metrics
 * in the default code order. Spec items combine a reduced set of code metrics with their own
 * metrics.
 */
package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.user.User;
import com.melnevo.index.configuration.WorkItemCoreConfiguration;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath.EType;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Factory to get the appropriate {@link IMetricRetrievalStrategy} for the given UniformPath type.
 */
public class MetricRetrievalStrategyFactory {

	public static IMetricRetrievalStrategy getStrategy(EType uniformPathType,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem,
			@Nullable User currentUser, MetricSchemaRetrieverFactory schemaRetrieverFactory) {
		// Defaults to null partitions and no hidden metrics.
		return getStrategy(uniformPathType, null, projectStorageSystem, globalStorageSystem, currentUser,
				schemaRetrieverFactory, false);
	}

	public static IMetricRetrievalStrategy getStrategy(EType uniformPathType,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem,
			@Nullable User currentUser) {
		// Builds a new schema retriever factory on every call, bound to the given project storage.
		MetricSchemaRetrieverFactory schemaRetrieverFactory = new MetricSchemaRetrieverFactory(projectStorageSystem);
		return getStrategy(uniformPathType, projectStorageSystem, globalStorageSystem, currentUser,
				schemaRetrieverFactory);
	}

	/** Convenience overload for the type of the given path. */
	public static IMetricRetrievalStrategy getStrategy(UniformPath uniformPath,
			ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem,
			@Nullable User currentUser) {
		return getStrategy(uniformPath.getType(), projectStorageSystem, globalStorageSystem, currentUser);
	}

	public static IMetricRetrievalStrategy getStrategy(EType uniformPathType,
			@Nullable Set<String> partitions,
			ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, @Nullable User currentUser) {
		return getStrategy(uniformPathType, partitions, projectStorageSystem, globalStorageSystem, currentUser, false);
	}

	public static IMetricRetrievalStrategy getStrategy(EType uniformPathType,
			@Nullable Set<String> partitions,
			ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, @Nullable User currentUser, boolean includeHidden) {
		MetricSchemaRetrieverFactory schemaRetrieverFactory = new MetricSchemaRetrieverFactory(projectStorageSystem);
		return getStrategy(uniformPathType, partitions, projectStorageSystem, globalStorageSystem, currentUser,
				schemaRetrieverFactory, includeHidden);
	}

	public static IMetricRetrievalStrategy getStrategy(EType uniformPathType,
			@Nullable Set<String> partitions,
			ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, @Nullable User currentUser,
			MetricSchemaRetrieverFactory schemaRetrieverFactory, boolean includeHidden) {
		IMetricRetrievalStrategy strategy;
		// An unlisted type ends in the default branch and fails with MatchException.
		switch (uniformPathType) {
			case ISSUE_QUERY:
			case ISSUE_ITEM:
				// Issue queries and single issues share one strategy, which uses neither the
				// partitions, the schema factory nor includeHidden.
				strategy = new IssueQueryMetricRetrievalStrategy(projectStorageSystem, globalStorageSystem,
						currentUser);
				break;

			case SPEC_ITEM_QUERY:
				// Spec item queries build on the spec item strategy, including its hidden support.
				strategy = getSpecItemQueryStrategy(partitions, projectStorageSystem, globalStorageSystem, currentUser,
						schemaRetrieverFactory,
						includeHidden);
				break;

			case SPEC_ITEM:
				strategy = getStrategyWithHiddenMetricsSupport(includeHidden,
						onlyHidden -> getSpecItemStrategy(projectStorageSystem, globalStorageSystem, currentUser,
								schemaRetrieverFactory, onlyHidden));
				break;

			case TEST_QUERY:
				// Test queries ignore partitions and schemas.
				strategy = new TestQueryMetricRetrievalStrategy(projectStorageSystem, globalStorageSystem, currentUser);
				break;

			case NON_CODE:
				strategy = new NonCodeMetricRetrievalStrategy(projectStorageSystem, globalStorageSystem, currentUser,
						schemaRetrieverFactory.createForType(uniformPathType));
				break;

			case TEST_IMPLEMENTATION:
			case TEST_EXECUTION:
				// Only the test implementation and execution types receive the partitions.
				strategy = new TestMetricRetrievalStrategy(projectStorageSystem, globalStorageSystem, currentUser,
						partitions, schemaRetrieverFactory.createForType(uniformPathType));
				break;

			case CODE:
				// Hidden support is applied inside the reordering wrapper, so the default order
				// also covers hidden metrics combined with public ones.
				strategy = MetricReorderingRetrievalStrategy.codeMetricsDefaultOrder(
						getStrategyWithHiddenMetricsSupport(includeHidden,
								onlyHidden -> new CodeMetricRetrievalStrategy(projectStorageSystem,
										globalStorageSystem,
										currentUser, schemaRetrieverFactory.createForType(uniformPathType),
										onlyHidden)));
				break;

			case ARCHITECTURE:
			case CODE_SCOPES:
				strategy = MetricReorderingRetrievalStrategy.codeMetricsDefaultOrder(
						getStrategyWithHiddenMetricsSupport(includeHidden,
								onlyHidden -> new VirtualFileSystemMetricRetrievalStrategy(
										projectStorageSystem, globalStorageSystem,
										currentUser, schemaRetrieverFactory.createForType(uniformPathType),
										onlyHidden)));
				break;

			case EXECUTION_UNIT:
				// Takes no storage, user or schema.
				strategy = new ExecutionUnitMetricRetrievalStrategy();
				break;

			default:
				throw new MatchException(null, null);
		}
		return strategy;
	}

	private static IMetricRetrievalStrategy getStrategyWithHiddenMetricsSupport(boolean includeHidden,
			Function<Boolean, ? extends IMetricRetrievalStrategy> strategyFactory) {
		// With includeHidden true, the factory runs twice: first with true for the hidden-only
		// instance, then with false for the public one, which is listed first in the combination.
		// With false, the single public instance is returned unwrapped.
		IMetricRetrievalStrategy strategy = strategyFactory.apply(includeHidden);
		if (includeHidden) {
			strategy = new CombiningMetricRetrievalStrategy(List.of(strategyFactory.apply(false), strategy));
		}
		return strategy;
	}

	private static @NonNull DynamicMetricRecalculatingMetricRetrievalStrategy getSpecItemQueryStrategy(
			@Nullable Set<String> partitions,
			ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, @Nullable User currentUser,
			MetricSchemaRetrieverFactory schemaRetrieverFactory, boolean includeHidden) {
		// Recursing with SPEC_ITEM resolves the per-item strategy, including hidden support, which
		// is handed to the query strategy.
		IMetricRetrievalStrategy specItemMetrics = getStrategy(EType.SPEC_ITEM, partitions, projectStorageSystem,
				globalStorageSystem, currentUser, schemaRetrieverFactory, includeHidden);
		SpecItemQueryMetricRetrievalStrategy queryMetrics = new SpecItemQueryMetricRetrievalStrategy(
				projectStorageSystem, globalStorageSystem, currentUser, EType.SPEC_ITEM, specItemMetrics);
		// The query strategy is wrapped for dynamic metric recalculation.
		return new DynamicMetricRecalculatingMetricRetrievalStrategy(queryMetrics);
	}

	private static @NonNull IMetricRetrievalStrategy getSpecItemStrategy(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, @Nullable User currentUser,
			MetricSchemaRetrieverFactory schemaRetrieverFactory, boolean onlyHidden) {
		// Spec items show a reduced set of the code metrics, combined with their own metrics unless only hidden
		// metrics are requested.
		var defaultCodeMetrics = new WorkItemMetricRetrievalStrategy(projectStorageSystem, globalStorageSystem,
				currentUser, "metric-directory",
				"metric-trend",
				schemaRetrieverFactory.createForType("metric-schema"),
				onlyHidden);
		// Filters the code metrics using two predicates: membership in INCLUDED_DEFAULT_METRICS,
		// or a name starting with "Number of Findings".
		var reducedCodeMetrics = MetricHidingRetrievalStrategy.ofMetrics(List.<Predicate<String>>of(
				WorkItemMetricRetrievalStrategy.INCLUDED_DEFAULT_METRICS::contains,
				metric -> metric.startsWith("Number of Findings")), defaultCodeMetrics);

		if (onlyHidden) {
			return new DynamicMetricRecalculatingMetricRetrievalStrategy(reducedCodeMetrics);
		}

		// onlyHidden is always false here because of the return above; the spec item's own metrics
		// come from the work-item directory, trend and schema indices.
		IMetricRetrievalStrategy specItemSpecificMetrics = new WorkItemMetricRetrievalStrategy(
				projectStorageSystem, globalStorageSystem,
				currentUser, "work-item-metrics-directory",
				"work-item-metrics-trend",
				schemaRetrieverFactory.createForType(WorkItemCoreConfiguration.METRICS_SCHEMA_INDEX_NAME),
				onlyHidden);
		// Spec-item-specific metrics come first in the combination and the reduced code metrics
		// second.
		var specItemMetrics = new CombiningMetricRetrievalStrategy(
				List.of(specItemSpecificMetrics, reducedCodeMetrics));
		return new DynamicMetricRecalculatingMetricRetrievalStrategy(specItemMetrics);
	}

}
