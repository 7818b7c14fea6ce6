/*
 * Builds the configuration for user-defined external metrics from the metric entries stored in the
 * global external code metrics index. The constructor reads all entries once.
 * registerQualityIndicators then turns each entry into a MetricDescriptor per analysis group and
 * records it under its metric id. configureProjectInternal uses those recorded descriptors to
 * decide which entries go into the project's code metric schema, so it only adds metrics after
 * registerQualityIndicators has run. The static validation methods check a batch of incoming
 * entries against each other and against the stored index, and report every problem in one
 * BadRequestException.
 */
package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.source.IndexMetricSource;
import com.melnevo.index.external.metrics.ExternalMetricsSynchronizer;
import com.melnevo.index.project.ExternalCodeMetricsDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndexBase;
import com.melnevo.index.project.MetricSchemaChangeEntry;

import eu.galriro.check.framework.scanner.ELanguage;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

public class CustomExternalMetricsConfiguration extends ToolConfigurationBase {

	/** Category name of the custom external metrics. */
	public static final String CUSTOM_EXTERNAL_METRICS_CATEGORY = "Custom External Metrics";
	/**
	 * Folder that holds custom external metrics data.
	 */
	public static final String CUSTOM_METRICS_FOLDER = "custom-external-metrics";
	/**
	 * Path of the file that contains the external metrics schema.
	 */
	public static final String CUSTOM_CODE_METRICS_FILE =
			CUSTOM_METRICS_FOLDER + "/metric-entries.json";
	/**
	 * Path of the file that contains the external non-code metrics schema.
	 */
	public static final String CUSTOM_NON_CODE_METRICS_FILE =
			CUSTOM_METRICS_FOLDER + "/non-code-metric-entries.json";

	/** Name of the quality indicator group for all external metrics. */
	public static final String CUSTOM_METRICS_QUALITY_INDICATOR = "Custom Metrics";

	/**
	 * Metric entries read from the index in the constructor and reused by both registration and
	 * project configuration.
	 */
	private final List<MetricSchemaChangeEntry> entries;
	private final ExternalCodeMetricsDescriptionIndex metricsDescriptionIndex;
	/** The descriptors of each metric id, one for each code scope whose template registered the metric. */
	private final ListMap<String, MetricDescriptor> metricDescriptorsByMetricId = new ListMap<>();

	public CustomExternalMetricsConfiguration(GlobalStorageSystem globalStorageSystem)
			throws ProjectConfigurationException {
		super(EAnalysisTool.CUSTOM_METRICS, CUSTOM_EXTERNAL_METRICS_CATEGORY);
		try {
			this.metricsDescriptionIndex =
					globalStorageSystem.openGlobalIndex(ExternalCodeMetricsDescriptionIndex.class);
			// A storage failure while opening the index or reading it is rethrown as a
			// ProjectConfigurationException, so construction either has both fields set or fails.
			entries = metricsDescriptionIndex.getAllMetrics();
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	protected String getDescription(String ruleId) {
		return "";
	}

	/** Validates a list of {@link MetricSchemaChangeEntry}s. */
	public static void validateCustomExternalMetrics(List<MetricSchemaChangeEntry> metricEntries,
													 ExternalMetricsDescriptionIndexBase externalMetricsDescriptionIndex)
			throws StorageException, BadRequestException {
		// A set, so a message produced by several entries appears once. Because it is a HashSet,
		// the order of the joined messages is not fixed.
		Set<String> errorMessages = new HashSet<>();
		errorMessages.addAll(validateUniqueMetricIds(metricEntries));
		errorMessages.addAll(validateUniqueMetricDefinitionNamesInGroups(metricEntries, externalMetricsDescriptionIndex));

		// An empty input list yields no messages and no exception.
		if (!errorMessages.isEmpty()) {
			throw new BadRequestException("Invalid external metric description. " + String.join("\n", errorMessages));
		}
	}

	/**
	 * Validates that for each given metric definition the name is unique within its analysis group.
	 */
	private static Set<String> validateUniqueMetricDefinitionNamesInGroups(
			List<MetricSchemaChangeEntry> metricEntries,
			ExternalMetricsDescriptionIndexBase externalMetricsDescriptionIndex) throws StorageException {
		Set<String> errorMessages = new HashSet<>();
		// Seeding with the stored metrics makes a new entry clash with an existing metric, not
		// only with other entries in the same batch.
		List<MetricSchemaChangeEntry> customExternalMetrics = externalMetricsDescriptionIndex.getAllMetrics();
		Map<String, Set<String>> metricDefinitionNames = new HashMap<>();
		Map<String, String> metricGroupAndNameToId = new HashMap<>();
		// First collect names from pre-existing metrics
		customExternalMetrics.forEach(metric -> {
			Set<String> namesInAnalysisGroup = getNamesInMetricAnalysisGroup(metric, metricDefinitionNames);
			namesInAnalysisGroup.add(metric.getMetricDirectoryEntry().getName());
			String groupAndName = convertAnalysisGroupAndNameToKey(metric);
			// Remembers which stored metric owns each "group:name" key, so that an entry resending
			// its own name is not reported as a clash.
			metricGroupAndNameToId.put(groupAndName, metric.getMetricId());
		});
		// Checking for non-unique names from to-be-updated metrics
		for (MetricSchemaChangeEntry metricEntry : metricEntries) {
			Set<String> namesInAnalysisGroup = getNamesInMetricAnalysisGroup(metricEntry, metricDefinitionNames);
			String metricDirectoryEntryName = metricEntry.getMetricDirectoryEntry().getName();
			String groupAndName = convertAnalysisGroupAndNameToKey(metricEntry);

			// Example: stored id "a" named "LOC" in group "G". Incoming id "a" named "LOC" passes
			// because the key "G:LOC" maps to "a". Incoming id "b" named "LOC" fails. Two new
			// entries that share a name neither of them had before: the first is added, and the
			// second fails because the key has no stored id, so equals(null) is false.
			if (namesInAnalysisGroup.contains(metricDirectoryEntryName) && !metricEntry.getMetricId().equals(metricGroupAndNameToId.get(groupAndName))) {
				errorMessages.add("Metric name \"" + metricDirectoryEntryName + "\" is not unique in analysis group \"" +
						metricEntry.getAnalysisGroup() + "\".");
			} else {
				// Adds the name so later entries in the same batch are checked against it.
				namesInAnalysisGroup.add(metricDirectoryEntryName);
			}
		}

		return errorMessages;
	}

	private static String convertAnalysisGroupAndNameToKey(MetricSchemaChangeEntry metricEntry) {
		// Example: group "G" with name "LOC" gives "G:LOC".
		return metricEntry.getAnalysisGroup() + ":" + metricEntry.getMetricDirectoryEntry().getName();
	}

	private static Set<String> getNamesInMetricAnalysisGroup(
			MetricSchemaChangeEntry metric,
			Map<String, Set<String>> metricDefinitionNames) {
		String analysisGroupName = metric.getAnalysisGroup();
		// Creates the group's set the first time it is needed. The set returned is the one held in
		// the map, so the caller's adds update the shared state.
		metricDefinitionNames.putIfAbsent(analysisGroupName, new HashSet<>());
		return metricDefinitionNames.get(analysisGroupName);
	}

	private static Set<String> validateUniqueMetricIds(List<MetricSchemaChangeEntry> metricEntries) {
		Set<String> errorMessages = new HashSet<>();
		Set<String> uniqueMetricIds = new HashSet<>();
		for (MetricSchemaChangeEntry metricEntry : metricEntries) {
			// Each repeated id after its first occurrence produces a message. The message set
			// collapses a third or later repeat into the same text.
			if (uniqueMetricIds.contains(metricEntry.getMetricId())) {
				errorMessages.add("Metric id \"" + metricEntry.getMetricId() + "\" is not unique.");
			} else {
				uniqueMetricIds.add(metricEntry.getMetricId());
			}
		}
		return errorMessages;
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Nothing is registered, and no descriptors are recorded, unless custom metrics are among
		// the selected tools.
		if (!tools.contains(EAnalysisTool.CUSTOM_METRICS)) {
			return;
		}

		template.registerConfiguration(this);

		Map<String, List<MetricSchemaChangeEntry>> byGroupMap = entries.stream()
				.collect(Collectors.groupingBy(MetricSchemaChangeEntry::getAnalysisGroup));
		for (Map.Entry<String, List<MetricSchemaChangeEntry>> mapEntry : byGroupMap.entrySet()) {
			String groupName = mapEntry.getKey();

			List<ConfigurationItemBase> items = new ArrayList<>();
			for (MetricSchemaChangeEntry metricSchemaChangeEntry : mapEntry.getValue()) {
				// A fresh descriptor is made on every call. When this runs for several templates,
				// each metric id collects one descriptor per code scope.
				MetricDescriptor descriptor = new MetricDescriptor(
						metricSchemaChangeEntry.getMetricDirectoryEntry().getName(),
						metricSchemaChangeEntry.getMetricDirectoryEntry().getDescription());
				// The inherited addMetricDescriptor receives the descriptor together with the
				// template's code scope.
				addMetricDescriptor(descriptor, template.getCodeScope());
				metricDescriptorsByMetricId.add(metricSchemaChangeEntry.getMetricId(), descriptor);
				items.add(descriptor);
			}
			// All metrics of one analysis group are registered together under the shared "Custom
			// Metrics" quality indicator.
			template.registerConfigurationItems(groupName, CUSTOM_METRICS_QUALITY_INDICATOR, items);
		}
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		MetricSchemaProxy schema = proxy.getCodeMetricSchema();

		for (MetricSchemaChangeEntry metricSchemaChangeEntry : entries) {
			// Looks up the descriptors by metric id, as names are only unique within an analysis
			// group; a metric is added if it is enabled in at least one code scope.
			if (metricDescriptorsByMetricId.getCollectionOrEmpty(metricSchemaChangeEntry.getMetricId()).stream()
					.noneMatch(MetricDescriptor::isMetricEnabled)) {
				continue;
			}
			MetricDirectorySchemaEntry directoryEntry = metricSchemaChangeEntry.getMetricDirectoryEntry();
			// The metric id serves both as the schema key and as the IndexMetricSource id. The
			// remaining schema data comes from the stored directory entry.
			schema.addMetric(metricSchemaChangeEntry.getMetricId(),
					new IndexMetricSource(metricSchemaChangeEntry.getMetricId()), directoryEntry.getName(),
					directoryEntry.getDescription(), directoryEntry.getValueType(), directoryEntry.getAggregation(),
					CollectionUtils.toArray(directoryEntry.getProperties(), EMetricProperty.class));
		}

		// The synchronizer trigger is created even when no metric was added to the schema.
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(ExternalMetricsSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL)
				.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP)));

	}
}
