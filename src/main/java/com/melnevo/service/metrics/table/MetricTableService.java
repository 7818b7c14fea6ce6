/*
 * Serves a REST endpoint that builds a metric table for a uniform path: one summary row for the
 * path itself, an optional architecture summary row, and one row per child, each holding a list of
 * metric assessments. A single history option is resolved per request and threaded through every
 * index lookup, threshold evaluation and content check so that all rows reflect the same commit.
 * The flow collects the sub-paths, classifies them as test code in bulk, assesses every relevant
 * metric per path against a threshold configuration, and then sorts and paginates only the child
 * rows. A second public entry point reuses the same pipeline but returns just the root row,
 * reading its inputs from an HTTP query.
 */
package com.melnevo.service.metrics.table;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Iterables;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdGroup;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.service.metrics.assessment.MetricAssessmentComputation;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.metrics.assessment.context.MetricDataRetrieverFactory;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationDefaults;
import com.melnevo.index.metrics.threshold.MetricThresholdEvaluator;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.retrieval_strategy.IMetricDirectoryEntryRetriever;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.resource.retrieval_strategy.TestMetricRetrievalStrategy;
import org.solmerio.engine.index.resource.utils.EResourceType;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.SortAndPaginationOptions;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.ReadCacheEnabled;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.issues.IssueContributor;
import com.melnevo.service.metrics.threshold_path.MetricThresholdConfigurationIndexLastChangeContributor;
import com.melnevo.service.requirements_tracing.SpecItemContributor;
import com.melnevo.service.tests.TestQueriesLastUpdatedContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.compress.utils.Lists;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.NonCodeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * The MetricTableService retrieves the metrics for the given path and its children, optionally limited to specific
 * metrics, and returns them as a table. The list of entries can be sorted and paginated.
 */
@ReadCacheEnabled
@Path("api/projects/{project}/metrics/table")
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
		MetricThresholdConfigurationIndexLastChangeContributor.class, SpecItemContributor.class,
		IssueContributor.class, TestQueriesLastUpdatedContributor.class })
public class MetricTableService extends ApiBase {

	/** Entry point for the REST API. */
	@GET
	@Operation(summary = "Get metric table", description = "Retrieves a list of metric table entries for the given uniform path and its children.", tags = {
			"Metrics" },
    responses = {
        @ApiResponse(
			responseCode = "404",
                description = "Metric threshold configuration could not be found. Metric is not known or not configured for project."
        ),
    })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@SuppressWarnings("unchecked")
	public MetricTablePage computeMetricTable(
			@BeanParam SortAndPaginationOptions sortAndPaginationOptions,
			@Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to compute the metric table for") @QueryParam("uniform-path") UniformPath uniformPath,
			@BeanParam MetricTableServiceParameters parameters) throws StorageException {
		// The history option is resolved once and reused for every index access below, so all data
		// comes from the same commit. Saved issue queries at HEAD count the issues as last imported.
		HistoryAccessOption historyAccessOption = uniformPath.getType() == UniformPath.EType.ISSUE_QUERY
				? determineHistoryOptionReadingHead(commit) : determineHistoryOption(commit);
		// The returned list separates the root row, meta rows (only the architecture summary so
		// far) and ordinary child rows, and only the child rows are sorted and paginated below.
		RootedList<MetricTableEntry> result = computeMetricTable(parameters, uniformPath, historyAccessOption);

		// Sort and paginate the child entries
		List<MetricTableEntry> sortedEntries = sortAndPaginationOptions.sortAndPaginate(result.children(),
				fieldName -> MetricTableSorting.comparatorFor(parameters.metricsToConsider, fieldName));
		// Navigability is only computed for non-code paths and only for the rows on the returned
		// page, so file content is looked up for at most one page of entries.
		if (uniformPath instanceof NonCodeUniformPath) {
			annotateNonCodeNavigability(sortedEntries, uniformPath, historyAccessOption);
		}
		// The total is the size of the unpaginated child list, so a client can page through it;
		// for example, 250 children shown 50 per page give 50 entries and a total of 250.
		return new MetricTablePage(result.root(), getArchitectureSummary(result), sortedEntries,
				result.children().size());
	}

	/**
	 * Returns the entry with the metrics of the path itself, for the services of the older framework (the metric
	 * badge): the metrics are those of the query's "metrics" parameters, assessed with the threshold configuration of
	 * its "configuration-name" parameter (the project's default if it is not given).
	 */
	public @Nullable MetricTableEntry computePathEntry(HttpQuery query, UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Builds the same parameter object the REST entry point receives, so both entry points
		// share one computation path; fields not set here keep their defaults.
		MetricTableServiceParameters parameters = new MetricTableServiceParameters();
		parameters.thresholdConfigurationName = query.getStringParameter(
				MetricTableServiceParametersBase.CONFIGURATION_NAME_PARAMETER_NAME,
				MetricThresholdConfigurationDefaults.PROJECT_DEFAULT_CONFIGURATION_NAME);
		// If this list is empty, all metrics of the directory schema are assessed, as decided when
		// the global entry parameters are built.
		parameters.metricsToConsider = query
				.getMultiParameterAsStringList(MetricTableServiceParametersBase.METRICS_PARAMETER_NAME);
		// Only the root row is kept; the child and meta rows are computed and then discarded.
		return computeMetricTable(parameters, uniformPath, historyAccessOption).root();
	}

	/**
	 * Returns the architecture meta entry, if present. Architecture entries are currently expected to be the only meta
	 * entries.
	 */
	private @Nullable MetricTableEntry getArchitectureSummary(RootedList<MetricTableEntry> from) {
		// No meta rows means the path is not the code root or no architecture assessments exist,
		// so there is no summary to show.
		if (from.metaChildren().isEmpty()) {
			return null;
		}
		// Iterables.getOnlyElement throws if there is more than one meta row, so adding a second
		// kind of meta row requires changing this method.
		MetricTableEntry summary = Iterables.getOnlyElement(from.metaChildren());
		// The relative path must match the marker used when the architecture descriptor is
		// appended in appendArchitectureSummary; the two literals have to stay in sync.
		if (summary.getRelativePath().equals("-architecture-files-")) {
			return summary;
		}
		throw new IllegalStateException("Only expecting architecture entries as meta entries so far.");
	}

	// Sets up every request-wide collaborator once (threshold configuration, data retriever
	// factory, retrieval strategy) and then hands them to the row builder together with the
	// collected paths.
	private RootedList<MetricTableEntry> computeMetricTable(MetricTableServiceParameters parameters,
			UniformPath uniformRootPath, HistoryAccessOption historyAccessOption) throws StorageException {

		// The threshold configuration is resolved by name first; the REST operation documents a
		// 404 for a configuration that cannot be found.
		MetricThresholdConfiguration thresholdConfiguration = MetricTableServiceUtils.loadThresholdConfiguration(
				parameters.thresholdConfigurationName, serviceInfo,
				new MetricSchemaRetrieverFactory(getProjectStorageSystem()));
		// An absent partitions parameter becomes null and is passed as null to both factories
		// below.
		Set<String> partitions = parameters.getPartitions().orElse(null);

		MetricDataRetrieverFactory metricDataRetrieverFactory = new MetricDataRetrieverFactory(partitions,
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
				new MetricSchemaRetrieverFactory(getProjectStorageSystem()));

		// The retrieval strategy depends on the type of the root path; the strategy type is later
		// checked for TestMetricRetrievalStrategy to decide whether rows without a directory entry
		// are dropped.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				uniformRootPath.getType(), partitions, getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
				true);
		RootedList<SinglePathDescriptor> pathDescriptors = collectPathsToProcess(uniformRootPath, historyAccessOption);
		return createEntriesForPaths(pathDescriptors, historyAccessOption, thresholdConfiguration,
				metricRetrievalStrategy, parameters.metricsToConsider, parameters.limitToProfile,
				metricDataRetrieverFactory, parameters.skipRowsWithoutData);
	}

	/**
	 * Flags each {@link EResourceType#FILE} entry with whether its corresponding {@link TokenElementInfo} reports
	 * content.
	 */
	private void annotateNonCodeNavigability(List<MetricTableEntry> entries, UniformPath uniformRootPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Only FILE rows are annotated; all other rows keep a null flag and so omit the field when
		// serialized.
		List<MetricTableEntry> fileEntries = entries.stream()
				.filter(entry -> entry.getResourceType() == EResourceType.FILE).toList();
		// Returning early avoids opening the content index when the page holds no files.
		if (fileEntries.isEmpty()) {
			return;
		}
		// Rows only store paths relative to the root, so the full uniform path is rebuilt from the
		// root and the relative path before the lookup.
		List<String> uniformPaths = fileEntries.stream()
				.map(entry -> new SinglePathDescriptor(uniformRootPath.toString(), entry.getRelativePath(),
						EResourceType.FILE).getUniformPath())
				.toList();
		TokenElementIndex contentIndex = ResourceServiceUtils.openContentIndex(uniformRootPath, historyAccessOption,
				getProjectStorageSystem());
		// A single batched lookup for the whole page; the loop below pairs results with rows by
		// position, so it relies on one result per requested path in the same order.
		List<TokenElementInfo> elements = contentIndex.getTokenElements(uniformPaths);
		for (int i = 0; i < fileEntries.size(); i++) {
			fileEntries.get(i).setNavigable(isNavigable(elements.get(i)));
		}
	}

	// A missing element counts as not navigable, as does an element that reports no content.
	private static boolean isNavigable(@Nullable TokenElementInfo element) {
		return element != null && element.hasContent();
	}

	private RootedList<SinglePathDescriptor> collectPathsToProcess(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// The meta row list of the result is filled in place by the next call, so it must be a
		// mutable list.
		RootedList<SinglePathDescriptor> result = MetricTableServiceUtils.collectAllSubPaths(uniformPath,
				historyAccessOption, getProjectStorageSystem());
		appendArchitectureSummary(uniformPath, historyAccessOption, result.metaChildren());
		return result;
	}

	// Appends the architecture meta descriptor to the given list when the root is the code root
	// and the architecture assessment index holds at least one assessment path.
	private void appendArchitectureSummary(UniformPath rootPath, HistoryAccessOption historyAccessOption,
			List<SinglePathDescriptor> appendTo) throws StorageException {
		// The architecture summary is only added at the code root.
		if (!rootPath.isCodePath() || !rootPath.isRoot()) {
			return;
		}

		// Opened with the request's history option, so the summary only appears if architecture
		// assessments exist at that commit.
		ArchitectureAssessmentIndex architectureAssessmentIndex = getProjectStorageSystem()
				.openProjectIndex(ArchitectureAssessmentIndex.class, historyAccessOption);

		if (!architectureAssessmentIndex.getAllAssessmentUniformPaths().isEmpty()) {
			// The descriptor is a CONTAINER whose relative path is the marker that
			// getArchitectureSummary later checks for.
			appendTo.add(new SinglePathDescriptor(rootPath.toString(),
					"-architecture-files-",
					EResourceType.CONTAINER));
		}
	}

	// Turns descriptors into rows: the root row via the architecture-aware variant, child rows
	// filtered as described below, and meta rows unfiltered; for example, with requested metrics A
	// and B and skipping enabled, a child with A and B both null is dropped while one with A equal
	// to 3 is kept.
	private RootedList<MetricTableEntry> createEntriesForPaths(RootedList<SinglePathDescriptor> pathDescriptors,
			HistoryAccessOption historyAccessOption, MetricThresholdConfiguration thresholdConfiguration,
			IMetricRetrievalStrategy metricRetrievalStrategy, List<String> metricNames, boolean limitMetricsToProfile,
			MetricDataRetrieverFactory metricDataRetrieverFactory, boolean shouldSkipRowsWithoutData)
			throws StorageException {
		// Built once per request, so the schema, relevant metric names, directory entry retriever
		// and enforced profile metrics are shared by every row.
		GlobalMetricEntryCreatorParameters metricParameters = new GlobalMetricEntryCreatorParameters(
				metricRetrievalStrategy, historyAccessOption, thresholdConfiguration, metricNames,
				limitMetricsToProfile);
		// Classifies the root, meta and child descriptors as test code in one bulk call; the
		// resulting structure pairs each descriptor with its flag, which is read back as rootData
		// and as map entries.
		RootedList.RootedData<SinglePathDescriptor, Boolean> withIsTestCodeClassification = pathDescriptors
				.bulkMap(input -> MetricTableServiceUtils.areTestCode(Lists.newArrayList(input.iterator()),
                                getProjectStorageSystem().openProjectIndex(ExtendedResourceTypeIndex.class,
                                        historyAccessOption)));
		// One assessment computation is shared by all rows, which is why it is created before any
		// row is built.
		MetricAssessmentComputation assessmentComputation = buildAssessmentComputer(thresholdConfiguration,
				metricDataRetrieverFactory);
		// The root goes through createRootMetricTableEntry so that the architecture root gets an
		// empty row when no architecture exists instead of being assessed.
		MetricTableEntry summaryEntry = createRootMetricTableEntry(metricParameters,
				new CurrentMetricEntryCreatorParameters(pathDescriptors.root(),
						withIsTestCodeClassification.rootData()),
				assessmentComputation);
		// asSneakyFunction lets the row builder, which declares StorageException, be used inside
		// stream map calls.
		Function<Map.Entry<SinglePathDescriptor, Boolean>, MetricTableEntry> createResultEntry = CollectionUtils
				.asSneakyFunction(element -> {
					return createMetricTableEntry(metricParameters, new CurrentMetricEntryCreatorParameters(
							element.getKey(), element.getValue()), assessmentComputation);
				});
		// Rows are dropped when creation returned null or, when skipping rows without data, when
		// every requested metric's value is null. Only the relevant metrics count here, which are
		// all schema metrics when the request names none.
		List<MetricTableEntry> childEntries = withIsTestCodeClassification.childEntries().map(createResultEntry)
				.filter(Objects::nonNull).filter(entry -> !shouldSkipRowsWithoutData || !entry.getMetrics().stream()
						.filter(metric -> metricParameters.metricNames.contains(metric.getMetricName())).allMatch(metric -> metric.getValue() == null))
				.toList();
		// Meta rows use the same row builder but are not passed through the null and
		// skip-without-data filters applied to child rows.
		return new RootedList<>(summaryEntry,
				withIsTestCodeClassification.metaChildEntries().map(createResultEntry).toList(), childEntries);
	}

	// Builds the evaluator from the configuration's name rather than from the loaded object, and
	// runs assessments with the service's parallel task executor.
	private MetricAssessmentComputation buildAssessmentComputer(MetricThresholdConfiguration thresholdConfiguration,
			MetricDataRetrieverFactory metricDataRetrieverFactory) throws StorageException {
		MetricThresholdEvaluator thresholdEvaluator = ProjectThresholdConfigurationUtils
				.getThresholdEvaluator(thresholdConfiguration.getName(), serviceInfo,
						new MetricSchemaRetrieverFactory(getProjectStorageSystem()));
		return new MetricAssessmentComputation(thresholdEvaluator, metricDataRetrieverFactory,
				getProjectStorageSystem(), getParallelTaskExecutor());
	}

	// Requested names win when any are given; otherwise every schema entry is used, so a request
	// naming none over a schema with X, Y and Z yields X, Y and Z in schema order.
	private static List<String> determineRelevantMetricNames(MetricDirectorySchema schema,
			List<String> passedMetricNames) {
		if (!passedMetricNames.isEmpty()) {
			return passedMetricNames;
		}
		return CollectionUtils.map(schema.getAllEntries(), MetricDirectorySchemaEntry::getName);
	}

	// Returns a row without metrics when the root is the architecture root and no architecture
	// exists; otherwise assesses the root like any other row.
	private @Nullable MetricTableEntry createRootMetricTableEntry(GlobalMetricEntryCreatorParameters globalParameters,
			CurrentMetricEntryCreatorParameters currentParameters, MetricAssessmentComputation assessmentComputation)
			throws StorageException {
		if (currentParameters.pathDescriptor.getUniformPath()
				.equals(ArchitectureMetricsUtils.ROOT_PATH_TO_ARCHITECTURES) && noArchitectureExists(globalParameters.historyAccessOption)) {
			return new MetricTableEntry(currentParameters.pathDescriptor.getUniformPath(), Collections.emptyList(),
					currentParameters.pathDescriptor.getResourceType(), currentParameters.isClassifiedAsTestCode);
		}
		return createMetricTableEntry(globalParameters, currentParameters, assessmentComputation);
	}

	// The existence check comes first, so the index is only opened when it exists, and an existing
	// but empty index also counts as no architecture.
	private boolean noArchitectureExists(HistoryAccessOption historyAccessOption) throws StorageException {
		return !projectIndexExists("architecture-assessment") || openProjectIndex(ArchitectureAssessmentIndex.class, historyAccessOption).getAllAssessmentUniformPaths().isEmpty();
	}

	private @Nullable MetricTableEntry createMetricTableEntry(GlobalMetricEntryCreatorParameters globalParameters,
			CurrentMetricEntryCreatorParameters currentParameters, MetricAssessmentComputation assessmentComputation)
			throws StorageException {
		// The directory entry is looked up once per row and reused as the fallback source for
		// every metric of that row.
		MetricDirectoryEntry metricDirectoryEntry = globalParameters.metricDirectoryEntryRetriever.getMetricDirectoryEntry(currentParameters.pathDescriptor.getUniformPath());
		// With the test retrieval strategy a path without a directory entry yields no row, and the
		// caller's nonNull filter removes it; other strategies keep going with a null entry.
		if (metricDirectoryEntry == null && globalParameters.isTestMetricRetrievalStrategy) {
			return null;
		}
		List<MetricAssessment> metricAssessments = new ArrayList<>();
		// Assessments are added in the order of the relevant metric names, so columns line up
		// across rows.
		for (String metricName : globalParameters.metricNames) {
			// The threshold-based assessment is tried first; an empty result falls through to the
			// profile rule below.
			MetricAssessment metricAssessment = MetricTableServiceUtils
					.getMetricAssessmentFromThresholdConfiguration(currentParameters.pathDescriptor.getUniformPath(),
							globalParameters.historyAccessOption, null, globalParameters.thresholdConfiguration,
							metricName, assessmentComputation).orElse(null);
			if (metricAssessment == null) {
				// Without a profile limit every metric gets a default assessment; with one, only
				// metrics named in the threshold configuration do, so if the configuration names
				// only LOC and LOC and Findings are requested, Findings is skipped when it has no
				// threshold assessment.
				if (!globalParameters.limitMetricsToProfile
						|| globalParameters.enforcedMetricNamesForLimitedProfiles.contains(metricName)) {
					metricAssessment = MetricTableServiceUtils.getDefaultMetricAssessment(
							currentParameters.pathDescriptor.getUniformPath(), globalParameters.schema, metricName,
							metricDirectoryEntry);
				} else {
					continue;
				}
			}
			metricAssessments.add(metricAssessment);
		}

		return new MetricTableEntry(currentParameters.pathDescriptor, metricAssessments,
				currentParameters.isClassifiedAsTestCode);
	}

	// Response body: the path's own row, the optional architecture row, the current page of child
	// rows and the count of all child rows before pagination.
	public record MetricTablePage(
			@JsonProperty @Nullable MetricTableEntry pathSummary,
			@JsonProperty @Nullable MetricTableEntry architectureSummary,
			@JsonProperty List<MetricTableEntry> entries,
			@JsonProperty int totalAvailableEntries) {
		/**
		 * Compact constructor marked as the JSON creator so the record can be deserialized from
		 * its serialized form.
		 */
		@JsonCreator
		public MetricTablePage {
		}
	}

	// Request-wide inputs for building rows, computed once from the retrieval strategy and
	// threshold configuration and read by every row.
	private static class GlobalMetricEntryCreatorParameters {
		private final IMetricDirectoryEntryRetriever metricDirectoryEntryRetriever;
		private final HistoryAccessOption historyAccessOption;
		private final MetricThresholdConfiguration thresholdConfiguration;
		private final boolean isTestMetricRetrievalStrategy;
		private final boolean limitMetricsToProfile;
		private final List<String> metricNames;
		private final Set<String> enforcedMetricNamesForLimitedProfiles;
		private final MetricDirectorySchema schema;

		private GlobalMetricEntryCreatorParameters(IMetricRetrievalStrategy metricRetrievalStrategy,
				HistoryAccessOption historyAccessOption, MetricThresholdConfiguration thresholdConfiguration,
				List<String> metricNamesFromRequest, boolean limitMetricsToProfile) throws StorageException {
			this.historyAccessOption = historyAccessOption;
			this.thresholdConfiguration = thresholdConfiguration;
			this.limitMetricsToProfile = limitMetricsToProfile;
			// The schema is read before the metric names because an empty request list falls back
			// to all schema entries.
			this.schema = metricRetrievalStrategy.getMetricDirectorySchema();
			this.metricNames = determineRelevantMetricNames(schema, metricNamesFromRequest);
			this.metricDirectoryEntryRetriever = metricRetrievalStrategy
					.getMetricDirectoryEntryRetriever(historyAccessOption);
			// Recorded as a flag so each row does not repeat the type check when deciding whether
			// a missing directory entry drops the row.
			this.isTestMetricRetrievalStrategy = metricRetrievalStrategy instanceof TestMetricRetrievalStrategy;
			// These names are the metrics still shown under a profile limit even when the
			// threshold assessment is missing.
			this.enforcedMetricNamesForLimitedProfiles = calculateThresholdConfigurationMetrics(thresholdConfiguration);
		}

		/**
		 * Gathers the metric names of every threshold in every group; a metric listed in several
		 * groups appears once since a set is used.
		 */
		private static Set<String> calculateThresholdConfigurationMetrics(
				MetricThresholdConfiguration thresholdConfiguration) {
			Set<String> thresholdConfigurationMetrics = new HashSet<>();
			for (MetricThresholdGroup metricThresholdGroup : thresholdConfiguration.getMetricThresholdGroups()) {
				for (MetricThreshold threshold : metricThresholdGroup.getMetricThresholdList()) {
					thresholdConfigurationMetrics.add(threshold.getMetricName());
				}
			}
			return thresholdConfigurationMetrics;
		}
	}

	// Per-row inputs: the descriptor to assess and whether the bulk classification marked it as
	// test code.
	private record CurrentMetricEntryCreatorParameters(SinglePathDescriptor pathDescriptor,
			boolean isClassifiedAsTestCode) {
	}

	// One table row: a path relative to the requested root, its resource type, the test-code flag
	// and its metric assessments, with an optional navigability flag for files.
	public static final class MetricTableEntry extends TableEntryBase<MetricAssessment> {
		/** The metric assessments shown as the columns of this table row. */
		@JsonProperty
		public final List<MetricAssessment> metrics;

		/**
		 * Whether the file this entry refers to has content that can be displayed. Only set for
		 * {@link EResourceType#FILE} entries below non-code paths; omitted from the serialized form when not set.
		 */
		@JsonProperty
		@JsonInclude(JsonInclude.Include.NON_NULL)
		@Schema(requiredMode = Schema.RequiredMode.NOT_REQUIRED)
		private @Nullable Boolean navigable;

		/**
		 * Holds the row data directly; the other two constructors delegate here.
		 */
		private MetricTableEntry(String relativePath, List<MetricAssessment> values, EResourceType resourceType,
				boolean isTest) {
			super(relativePath, resourceType);
			this.isTest = isTest;
			this.metrics = values;
		}

		private MetricTableEntry(SinglePathDescriptor pathDescriptor, List<MetricAssessment> assessments,
				boolean isTest) {
			this(pathDescriptor.getRelativePath(), assessments, pathDescriptor.getResourceType(), isTest);
		}

		/**
		 * JSON creator with parameters in serialized order, delegating to the private constructor,
		 * which takes the assessments before the resource type.
		 */
		@JsonCreator
		public MetricTableEntry(
				@JsonProperty String relativePath,
				@JsonProperty EResourceType resourceType,
				@JsonProperty("metrics") List<MetricAssessment> values,
				@JsonProperty boolean isTest) {
			this(relativePath, values, resourceType, isTest);
		}

		/**
		 * Exposes this row's assessments through the base type's accessor.
		 */
		@Override
		protected Collection<MetricAssessment> getMetrics() {
			return metrics;
		}

		/**
		 * Sets whether the file this entry refers to has displayable content.
		 */
		public void setNavigable(boolean navigable) {
			// Stored boxed so that rows never annotated keep null and drop the field from the JSON
			// output.
			this.navigable = navigable;
		}

	}
}
