/*
 * Builds one MetricDataRetriever for every EMetricSchemaSource constant during construction and
 * hands them out by source. Each retriever wraps a retrieval strategy that the strategy factory
 * picks from the source's path type, together with the storage systems, the optional user, the
 * optional partition set and the schema retriever factory given to the constructor. get only looks
 * up an instance that already exists, so nothing is built per call.
 */
package com.melnevo.index.metrics.assessment.context;

import com.melnevo.core.analysis.configuration.index.model.EMetricSchemaSource;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.user.User;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.jspecify.annotations.Nullable;

/**
 * Provides preconfigured {@link MetricDataRetriever MetricDataRetrievers}, that are configured according to
 * {@link EMetricSchemaSource}. Each is fully configured and ready for use for retrieving metric data.
 */
public class MetricDataRetrieverFactory {

	/**
	 * An EnumMap keyed by source, which holds an entry for each constant once either constructor
	 * finishes.
	 */
	private final Map<EMetricSchemaSource, MetricDataRetriever> metricDataRetrieverBySchemaSource = new EnumMap<>(
			EMetricSchemaSource.class);

	/** Constructor */
	public MetricDataRetrieverFactory(ProjectStorageSystem projectStorageSystem,
									  GlobalStorageSystem globalStorageSystem, @Nullable User currentUser,
									  MetricSchemaRetrieverFactory schemaRetrieverFactory) {
		// Delegates with null partitions, so the strategy factory receives null as its partition
		// set.
		this(null, projectStorageSystem, globalStorageSystem, currentUser, schemaRetrieverFactory);
	}

	/** Constructor, additionally restricted to the given {@code partitions}. */
	public MetricDataRetrieverFactory(@Nullable Set<String> partitions, ProjectStorageSystem projectStorageSystem,
									  GlobalStorageSystem globalStorageSystem, @Nullable User currentUser, MetricSchemaRetrieverFactory schemaRetrieverFactory) {
		// Iterates over all constants, so no source is left without a retriever.
		for (EMetricSchemaSource metricSchemaSource : EMetricSchemaSource.values()) {
			IMetricRetrievalStrategy strategy = MetricRetrievalStrategyFactory
					.getStrategy(metricSchemaSource.getPathType(), partitions, projectStorageSystem, globalStorageSystem,
							currentUser, schemaRetrieverFactory, false);
			metricDataRetrieverBySchemaSource.put(metricSchemaSource, new MetricDataRetriever(strategy));
		}
	}

	/** Returns the {@link MetricDataRetriever} for the given {@code sourceType}. */
	public MetricDataRetriever get(EMetricSchemaSource sourceType) {
		// A null sourceType yields null, because EnumMap.get accepts null and finds no entry. Any
		// non-null constant has a retriever.
		return metricDataRetrieverBySchemaSource.get(sourceType);
	}
}
