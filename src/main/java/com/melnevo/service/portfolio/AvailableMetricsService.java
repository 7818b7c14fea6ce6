package com.melnevo.service.portfolio;

import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdBase;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdGroup;
import com.melnevo.core.analysis.configuration.index.model.NamedConfigurableObjectBase;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationDefaults;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.metrics.schema.GlobalMetricSchemaService;
import com.melnevo.service.permissions.PermissionFilterUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Backs the metric pickers of the portfolio dialogs.
 */
@Path("api/portfolio-overviews/available-metrics")
public class AvailableMetricsService extends PortfolioServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Lists the metrics of the visible portfolio entries the given query selects: the canonical metric names from the
	 * analysis profiles of their projects, merged with the custom display-name aliases of the threshold profiles those
	 * entries reference. Each metric carries its value type, whether it is a size metric and whether a referenced
	 * threshold profile defines a threshold for it.
	 * <p>
	 * An empty query selects every visible entry, and so does one that cannot be parsed.
	 */
	@GET
	@RequiresNoPermission(description = "No permissions needed; results are filtered to the metrics and threshold "
			+ "profiles visible to the current user via their portfolio-relevant projects.")
	@Operation(
			summary = "List metrics for the portfolio dialogs",
			description = "Returns the metrics of the visible portfolio entries the given query selects: the "
					+ "canonical names from the analysis profiles of their projects, merged with the custom "
					+ "display-name aliases of the threshold profiles those entries reference. Each metric carries "
					+ "its value type, whether it is a size metric and whether a referenced threshold profile "
					+ "defines a threshold for it.",
			tags = {"Portfolio Overviews"})
	public List<AvailableMetric> listAvailableMetrics(@Parameter(description = "Portfolio entry query the returned list "
						+ "is derived from. An empty query selects every visible entry, and so does one that cannot "
						+ "be parsed.")
			@QueryParam("query") @DefaultValue("") String query) throws StorageException {
		// Matching rows already exclude entries the user cannot see, so everything derived below
		// covers only visible entries.
		List<PortfolioEntryQueryRow> matchingRows = collectMatchingEntryRows(query);
		Map<String, MetricDirectorySchemaEntry> schemaEntriesByMetricName = collectSchemaEntriesByMetricName(
				collectAnalysisProfileNames(matchingRows));
		List<MetricThresholdConfiguration> thresholdConfigurations = collectThresholdConfigurations(matchingRows);

		// Assessed names come from all referenced configurations, including ones the user may not
		// see, so the flag can be set for a metric whose threshold profile is then filtered out of
		// the alias merge.
		Set<String> assessedMetricNames = collectAssessedMetricNames(thresholdConfigurations);
		// Keyed by the canonical metric name or a display-name alias.
		Map<String, AvailableMetric> metricsByName = new LinkedHashMap<>();
		// Canonical names go in first so an alias equal to a canonical name never replaces the
		// schema-backed entry.
		schemaEntriesByMetricName.forEach((metricName, schemaEntry) -> metricsByName.put(metricName,
				toAvailableMetric(metricName, schemaEntry, assessedMetricNames)));
		// Aliases come only from configurations the user may see; invisible ones still count
		// toward the assessed flag.
		for (MetricThresholdConfiguration configuration : filterVisibleConfigurations(thresholdConfigurations)) {
			mergeAliases(configuration, schemaEntriesByMetricName, assessedMetricNames, metricsByName);
		}

		// Sorted case-insensitively for the picker, so the insertion order of the map does not
		// reach the caller.
		return metricsByName.values().stream().sorted(
				Comparator.comparing(AvailableMetric::name, String.CASE_INSENSITIVE_ORDER)).toList();
	}

	/**
	 * The analysis profile names of the matching entries, in order of first appearance.
	 */
	private static SequencedSet<String> collectAnalysisProfileNames(List<PortfolioEntryQueryRow> matchingRows) {
		return matchingRows.stream()
				.flatMap(row -> row.analysisProfileNames().stream())
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * The threshold configurations referenced by the matching entries' projects, collected in parallel batches, in
	 * order of first appearance. Threshold profiles that are not built in are shared between the projects and read
	 * once.
	 */
	private List<MetricThresholdConfiguration> collectThresholdConfigurations(
			List<PortfolioEntryQueryRow> matchingRows) throws StorageException {
		IndexLayer indexLayer = getIndexLayer();
		// Shared by all batches running in parallel, so it must stay a concurrent map; built-in
		// profiles are never put here because they are read per project.
		ConcurrentMap<String, MetricThresholdConfiguration> projectIndependentProfiles = new ConcurrentHashMap<>();
		List<ThresholdConfigurationCollector> collectorsPerBatch = ParallelProjectReadingUtils.computeInParallelBatches(
				groupByProject(matchingRows), projects -> collectThresholdConfigurationsOfBatch(projects, indexLayer,
						projectIndependentProfiles), getParallelTaskExecutor());
		ThresholdConfigurationCollector merged = new ThresholdConfigurationCollector();
		// Batches are merged in the order the executor returns them, and the first configuration
		// of a name wins.
		collectorsPerBatch.forEach(merged::addAll);
		return merged.toList();
	}

	/**
	 * Groups the matching entries by their project in order of first appearance, so the threshold configurations are
	 * resolved once per project.
	 */
	private static List<MatchingProjectEntries> groupByProject(List<PortfolioEntryQueryRow> matchingRows) {
		Map<InternalProjectId, List<PortfolioEntryQueryRow>> rowsByProject = matchingRows.stream()
				.collect(Collectors.groupingBy(row -> row.project().getInternalId(), LinkedHashMap::new,
						Collectors.toList()));
		// Every group holds at least one row, so getFirst never fails; all rows of a group share
		// one project.
		return rowsByProject.values().stream()
				.map(rows -> new MatchingProjectEntries(rows.getFirst().project(),
						CollectionUtils.map(rows, PortfolioEntryQueryRow::entry)))
				.toList();
	}

	private static ThresholdConfigurationCollector collectThresholdConfigurationsOfBatch(
			List<MatchingProjectEntries> batch, IndexLayer indexLayer,
			ConcurrentMap<String, MetricThresholdConfiguration> projectIndependentProfiles) throws StorageException {
		ThresholdConfigurationCollector collector = new ThresholdConfigurationCollector();
		for (MatchingProjectEntries projectEntries : batch) {
			collectThresholdConfigurationsOfProject(projectEntries.project(), projectEntries.entries(), indexLayer,
					collector, projectIndependentProfiles);
		}
		return collector;
	}

	/**
	 * Adds the threshold configurations referenced by the project's entries: the project-independent profiles from the
	 * shared cache and the remaining profiles read from the project's storage system.
	 */
	private static void collectThresholdConfigurationsOfProject(ProjectInfo projectInfo,
			Collection<PortfolioEntryOption> entries, IndexLayer indexLayer, ThresholdConfigurationCollector collector,
			ConcurrentMap<String, MetricThresholdConfiguration> projectIndependentProfiles) throws StorageException {
		List<String> unresolvedNames = new ArrayList<>();
		for (String configuredName : CollectionUtils.mapDistinct(entries,
				entry -> entry.thresholdConfiguration)) {
			MetricThresholdConfiguration alreadyResolved = projectIndependentProfiles.get(configuredName);
			// A miss can also be a built-in profile, which is never cached and so is always read
			// from the project's storage.
			if (alreadyResolved == null) {
				unresolvedNames.add(configuredName);
				continue;
			}
			collector.addThresholdConfiguration(alreadyResolved);
		}
		if (unresolvedNames.isEmpty()) {
			return;
		}

		// Storage systems are opened only when some name is not cached, so a project whose
		// profiles are all cached costs no storage access.
		IStorageInfo storageInfo = IStorageInfo.create(projectInfo, indexLayer.openProjectStorageSystem(
				projectInfo), indexLayer.openGlobalStorageSystem());
		MetricSchemaRetrieverFactory schemaFactory = new MetricSchemaRetrieverFactory(
				storageInfo.getProjectStorageSystem());
		for (String configuredName : unresolvedNames) {
			// Skip profiles that cannot be read rather than failing the listing.
			try {
				MetricThresholdConfiguration configuration = ProjectThresholdConfigurationUtils.getThresholdConfiguration(
						configuredName, storageInfo, schemaFactory);
				collector.addThresholdConfiguration(configuration);
				// Two batches may read the same profile at once; putIfAbsent keeps the first and
				// the later read is only added to its own collector.
				if (isProjectIndependent(configuredName)) {
					projectIndependentProfiles.putIfAbsent(configuredName, configuration);
				}
			} catch (StorageException e) {
				LOGGER.warn("Skipping threshold profile " + configuredName + " of project "
						+ projectInfo.getPublicIds() + " while listing the available portfolio metrics", e);
			}
		}
	}

	/**
	 * Only threshold profiles that are not built in are cached across projects.
	 */
	private static boolean isProjectIndependent(String configuredName) {
		return !MetricThresholdConfigurationDefaults.isBuiltInThresholdConfiguration(configuredName);
	}

	/**
	 * The schema entries of the metrics from the given analysis profiles, keyed by the metric name. Metrics appearing
	 * in several analysis profiles keep their first schema entry.
	 */
	private Map<String, MetricDirectorySchemaEntry> collectSchemaEntriesByMetricName(
			SequencedSet<String> analysisProfileNames) throws StorageException {
		// No analysis profile means no schema lookup and no index access.
		if (analysisProfileNames.isEmpty()) {
			return Map.of();
		}
		List<AnalysisProfile> profiles = openGlobalIndex(AnalysisProfileIndex.class)
				.getProfiles(new ArrayList<>(analysisProfileNames), false).stream().filter(Objects::nonNull).toList();
		List<MetricDirectorySchema> schemas = GlobalMetricSchemaService.getMergedMetricDirectorySchemas(
				getGlobalStorageSystem(), getUser(), profiles, List.of(CodeUniformPath.ROOT));
		Map<String, MetricDirectorySchemaEntry> schemaEntriesByMetricName = new LinkedHashMap<>();
		for (MetricDirectorySchema schema : schemas) {
			for (MetricDirectorySchemaEntry entry : schema.extractPublicSchema().getAllEntries()) {
				// The first schema to name a metric wins, following the order of the analysis
				// profile names.
				schemaEntriesByMetricName.putIfAbsent(entry.getName(), entry);
			}
		}
		return schemaEntriesByMetricName;
	}

	private static AvailableMetric toAvailableMetric(String metricName, @Nullable MetricDirectorySchemaEntry schemaEntry,
			Set<String> assessedMetricNames) {
		boolean assessed = assessedMetricNames.contains(metricName);
		// An alias whose metric is missing from every schema still gets listed, with no value type
		// and not as a size metric.
		if (schemaEntry == null) {
			return new AvailableMetric(metricName, null, false, assessed);
		}
		return new AvailableMetric(metricName, schemaEntry.getValueType(),
				schemaEntry.hasProperty(EMetricProperty.SIZE_METRIC), assessed);
	}

	/**
	 * The given threshold configurations the current user may see.
	 */
	private List<MetricThresholdConfiguration> filterVisibleConfigurations(
			List<MetricThresholdConfiguration> thresholdConfigurations) throws StorageException {
		if (thresholdConfigurations.isEmpty()) {
			return List.of();
		}
		// Matching is by configuration name, so two configurations of one name are visible
		// together or not at all.
		Set<String> visibleNames = CollectionUtils.mapToSet(PermissionFilterUtils.getVisibleMetricThresholdConfigurations(
				getPermissions(), openGlobalIndex(MetricThresholdConfigurationIndex.class)),
				NamedConfigurableObjectBase::getName);
		return CollectionUtils.filter(thresholdConfigurations,
				configuration -> visibleNames.contains(configuration.getName()));
	}

	/**
	 * The distinct display names of the metrics for which any of the given threshold configurations defines a
	 * threshold.
	 */
	private static Set<String> collectAssessedMetricNames(
			List<MetricThresholdConfiguration> thresholdConfigurations) {
		return thresholdConfigurations.stream()
				.flatMap(configuration -> configuration.getMetricThresholdGroups().stream())
				.flatMap(group -> group.getMetricThresholdList().stream())
				.filter(MetricThresholdBase::isAnyThresholdSet)
				.map(MetricThresholdBase::getDisplayName)
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * Adds the custom display-name aliases of the configuration's thresholds to the map, but only if no metric of that
	 * name exists in it yet.
	 */
	private static void mergeAliases(MetricThresholdConfiguration configuration,
			Map<String, MetricDirectorySchemaEntry> schemaEntriesByMetricName, Set<String> assessedMetricNames,
			Map<String, AvailableMetric> metricsByName) {
		for (MetricThresholdGroup group : configuration.getMetricThresholdGroups()) {
			for (MetricThreshold threshold : group.getMetricThresholdList()) {
				String displayName = threshold.getDisplayName();
				// A display name equal to the metric name is not an alias and is already covered
				// by the schema entries.
				if (displayName.equals(threshold.getMetricName())) {
					continue;
				}
				// The schema entry is looked up by the underlying metric name, so the alias
				// inherits its value type and size flag.
				metricsByName.putIfAbsent(displayName, toAvailableMetric(displayName,
						schemaEntriesByMetricName.get(threshold.getMetricName()), assessedMetricNames));
			}
		}
	}

	private record MatchingProjectEntries(ProjectInfo project, List<PortfolioEntryOption> entries) {
	}

	/**
	 * Accumulates the referenced threshold configurations of the individual projects, keeping each threshold
	 * configuration once in order of first appearance.
	 */
	private static final class ThresholdConfigurationCollector {
		private final Map<String, MetricThresholdConfiguration> thresholdConfigurationsByName = new LinkedHashMap<>();

		private void addThresholdConfiguration(MetricThresholdConfiguration configuration) {
			// Keyed by name: a second configuration with the same name is ignored even if read
			// from a different project.
			thresholdConfigurationsByName.putIfAbsent(configuration.getName(), configuration);
		}

		private void addAll(ThresholdConfigurationCollector other) {
			other.thresholdConfigurationsByName.values().forEach(this::addThresholdConfiguration);
		}

		private List<MetricThresholdConfiguration> toList() {
			// Returns an unmodifiable snapshot; later additions to the collector do not show in
			// it.
			return List.copyOf(thresholdConfigurationsByName.values());
		}
	}

}
