/*
 * Gives the cell calculations of one project shared, lazily built access to its metric schemas,
 * data retrievers, threshold evaluators and directory entries. Both retriever factories are
 * memoized suppliers, and the data retriever factory is built from the schema retriever factory,
 * so each is created at most once and only when first needed. Directory entries, effective
 * threshold configuration names and threshold evaluators are kept in concurrent maps keyed by
 * their inputs, so concurrent calculations asking for the same key reuse one result. No entries
 * are ever removed, so each cached value reflects storage as it was on the first request.
 */
package com.melnevo.service.portfolio.calc;

import com.google.common.base.Suppliers;
import com.melnevo.core.analysis.configuration.index.model.EMetricSchemaSource;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.index.metrics.assessment.context.MetricDataRetriever;
import com.melnevo.index.metrics.assessment.context.MetricDataRetrieverFactory;
import com.melnevo.index.metrics.threshold.MetricThresholdEvaluator;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Cache of metric data objects of one project, shared between portfolio cell calculations.
 */
public class ProjectMetricAccess {

	private final IStorageInfo storageInfo;
	private final Supplier<MetricSchemaRetrieverFactory> schemaRetrieverFactory;
	private final Supplier<MetricDataRetrieverFactory> dataRetrieverFactory;
	/**
	 * Keyed by the threshold configuration name after getThresholdEvaluator maps a null name to
	 * the empty string.
	 */
	private final ConcurrentMap<String, MetricThresholdEvaluator> thresholdEvaluatorsByName = new ConcurrentHashMap<>();
	/**
	 * Maps each requested threshold configuration name to the name resolved against this project's
	 * storage.
	 */
	private final ConcurrentMap<String, String> effectiveThresholdConfigurationNames = new ConcurrentHashMap<>();
	/**
	 * Values are Optional, which is non-null even when no entry exists, so a missing entry can be
	 * stored just like a found one.
	 */
	private final ConcurrentMap<DirectoryEntryKey, Optional<MetricDirectoryEntry>> directoryEntries = new ConcurrentHashMap<>();

	/**
	 * Only stores the storage info; neither factory is built until its supplier is first asked.
	 */
	public ProjectMetricAccess(IStorageInfo storageInfo) {
		this.storageInfo = storageInfo;
		this.schemaRetrieverFactory = Suppliers
				.memoize(() -> new MetricSchemaRetrieverFactory(storageInfo.getProjectStorageSystem()));
		// Getting this factory also forces creation of the schema retriever factory, so both share
		// one schema retriever factory instance.
		this.dataRetrieverFactory = Suppliers.memoize(() -> new MetricDataRetrieverFactory(
				storageInfo.getProjectStorageSystem(), storageInfo.getGlobalStorageSystem(), null,
				schemaRetrieverFactory.get()));
	}

	public IStorageInfo getStorageInfo() {
		return storageInfo;
	}

	/**
	 * A schema retriever is created for the path type on every call; only the factory behind it is
	 * cached.
	 */
	public MetricDirectorySchema getPublicMetricSchema(UniformPath.EType uniformPathType) throws StorageException {
		return schemaRetrieverFactory.get().createForType(uniformPathType).getPublicMetricSchema();
	}

	/**
	 * A new strategy is created on each call, backed by both storage systems and the shared schema
	 * retriever factory.
	 */
	public IMetricRetrievalStrategy getMetricHistoryStrategy(UniformPath.EType uniformPathType) {
		return MetricRetrievalStrategyFactory.getStrategy(uniformPathType, storageInfo.getProjectStorageSystem(),
				storageInfo.getGlobalStorageSystem(), null, schemaRetrieverFactory.get());
	}

	public MetricDataRetrieverFactory getDataRetrieverFactory() {
		return dataRetrieverFactory.get();
	}

	/**
	 * The retriever is chosen by the schema source derived from the path, so paths of different
	 * sources use different retrievers.
	 */
	public MetricDataRetriever getDataRetriever(String uniformPath) {
		return getDataRetrieverFactory().get(EMetricSchemaSource.determineFromSubPath(uniformPath));
	}

	/**
	 * Reads and caches a metric-directory entry. Child {@code metrics} are dropped from the cached entry.
	 */
	public Optional<MetricDirectoryEntry> getDirectoryEntry(EMetricSchemaSource schemaSource, String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// The key combines schema source, path and history option, so the same path read from
		// another source or at another commit is cached separately; the declared StorageException
		// comes from this lookup.
		return CollectionUtils.computeIfAbsentWithException(directoryEntries,
				new DirectoryEntryKey(schemaSource, uniformPath, historyAccessOption),
				key -> getDataRetrieverFactory().get(key.schemaSource())
						.getDirectoryEntry(key.uniformPath(), key.historyAccessOption())
						.map(ProjectMetricAccess::withoutChildMetrics));
	}

	/**
	 * Entries with children are replaced by a new entry holding only their path and values, which
	 * keeps the cached copies smaller.
	 */
	private static MetricDirectoryEntry withoutChildMetrics(MetricDirectoryEntry entry) {
		if (!entry.hasChildren()) {
			return entry;
		}
		return new MetricDirectoryEntry(entry.getUniformPath(), entry.getValues());
	}

	/**
	 * Each distinct requested name is resolved at most once for this instance.
	 */
	public String getEffectiveThresholdConfigurationName(String thresholdConfigurationName) throws StorageException {
		return CollectionUtils.computeIfAbsentWithException(effectiveThresholdConfigurationNames,
				thresholdConfigurationName,
				name -> ProjectThresholdConfigurationUtils.resolveEffectiveConfigurationName(name, storageInfo));
	}

	/**
	 * Resolves and caches the {@link MetricThresholdEvaluator} for the given threshold configuration name. A
	 * {@code null} name is treated as the empty name.
	 */
	public MetricThresholdEvaluator getThresholdEvaluator(@Nullable String thresholdConfigurationName)
			throws StorageException {
		// A null name and the empty name share one cached evaluator.
		return CollectionUtils.computeIfAbsentWithException(thresholdEvaluatorsByName,
				StringUtils.emptyIfNull(thresholdConfigurationName),
				name -> ProjectThresholdConfigurationUtils.getThresholdEvaluator(name, storageInfo,
						schemaRetrieverFactory.get()));
	}

	/**
	 * The record's value-based equality makes equal triples hit the same cache slot.
	 */
	private record DirectoryEntryKey(EMetricSchemaSource schemaSource, String uniformPath,
			HistoryAccessOption historyAccessOption) {
	}
}
