package com.melnevo.service.treemap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.findings.calculation.BasicFindingFilterUtils;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.ExtendedTrackedFindingUtils;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.IFindingsRetriever;
import com.melnevo.index.resource.CoverageAdjustmentData;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.testcoverage.CoverageAdjuster;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.BadRequestException;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.test.RequireThreadSafe;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;

/**
 * Describes the respective metric and appropriate parameters, that should be shown within the treemap.
 */
@Schema(oneOf = { IMetricOption.FindingMetricOption.class,
		IMetricOption.LineCoverageMetricOption.class }, description = "Describes the respective metric and appropriate parameters, that should be shown within the treemap")
@RequireThreadSafe
sealed interface IMetricOption<NODE extends MethodBasedTreeMapNodeBase> permits IMetricOption.FindingMetricOption,
		IMetricOption.LineCoverageMetricOption {

	/** Automatically constructs the correct metric subclass from the input json object. */
	static IMetricOption<?> fromJson(JsonNode jsonNode) {
		try {
			Class<? extends IMetricOption<?>> optionClass;
			// The option type is chosen by which distinguishing key is present, and the findings
			// filter key is checked first, so a body that carries both keys is read as a finding
			// metric.
			if (jsonNode.has(FindingMetricOption.FINDINGS_FILTER_PARAMETER_NAME)) {
				optionClass = FindingMetricOption.class;
			} else if (jsonNode.has(LineCoverageMetricOption.PARTITION_SELECTION_PARAMETER_NAME)) {
				optionClass = LineCoverageMetricOption.class;
			} else {
				throw new BadRequestException("Unable to detect correct metric option from " + jsonNode);
			}

			// Deserialization fills only the JSON properties; the ignored index fields stay null
			// until init is called.
			return JsonUtils.getJsonMapper().treeToValue(jsonNode, optionClass);
		} catch (JacksonException e) {
			// Malformed option JSON is reported to the client as a bad request rather than as a
			// server error.
			throw new BadRequestException("Unable to deserialize metric option: " + jsonNode, e);
		}
	}

	/**
	 * Initializes the metric option before processing. This method is called once before any node creation to prepare
	 * all necessary resources and data structures.
	 *
	 * @param primaryPublicId     the public project identifier
	 * @param indexLayer          layer of the index that should be queried
	 * @param projectStorageSystem the project storage system
	 * @param commit              the commit descriptor to use for reading the index
	 * @throws StorageException if initialization fails
	 */
	void init(
			PublicProjectId primaryPublicId,
			IndexLayer indexLayer,
			ProjectStorageSystem projectStorageSystem,
			CommitDescriptor commit) throws StorageException;

	/** Filters paths that are not relevant for the metric option. */
	Set<UniformPath> filterPaths(Set<UniformPath> treemapPaths) throws StorageException;

	// Reads the color option that matches this metric's node type from the given JSON object.
	IColorOption<NODE> parseColorOption(JsonNode jsonNode);

	/**
	 * Prepares any file-level resources (like findings or coverage data) needed for creating nodes in the given file
	 * path. This method is called once per file before any {@link #createLeafNode} calls for that file.
	 *
	 * <p>
	 * Implementations should preload expensive resources (e.g., query index, load findings) to avoid repeated
	 * expensive operations per method. The preloaded data should be cached internally and used by
	 * {@link #createLeafNode}.
	 * </p>
	 *
	 * @param filePath the file path for which to prepare, as sourcecode path
	 * @throws StorageException if reading the index fails
	 */
	void prepareForPath(UniformPath filePath) throws StorageException;

	/**
	 * Creates a leaf node for a method within a file. This method should be called for methods that are leaf nodes in
	 * the tree.
	 *
	 * <p>
	 * Implementations should use the preloaded data from {@link #prepareForPath} to create nodes efficiently without
	 * repeated resource lookups.
	 * </p>
	 *
	 * @param filePath      the file path containing the method, as uniform path
	 * @param methodInfo    the method information
	 * @param matchedIssues for issues found in the method
	 * @return the created method tree map node
	 */
	NODE createLeafNode(UniformPath filePath, AssociatedMethodInfo methodInfo, Set<MelnevoIssueId> matchedIssues);

	/**
	 * Creates an intermediate node for a directory. This method should be called for directories that are not leaf
	 * nodes.
	 *
	 * @param filePath the file or directory path as string
	 * @return the created tree map node
	 */
	NODE createIntermediateNode(String filePath);

	/**
	 * Cleans up any file-level resources after creating nodes for the given file path. This method should be called
	 * after all {@link #createLeafNode} calls for that file.
	 *
	 * @param filePath the file path for which to finish processing
	 */
	void finishPath(UniformPath filePath);

	/**
	 * Represents finding metrics.
	 */
	@ThreadSafe
	final class FindingMetricOption implements IMetricOption<FindingsResolvedMethodTreeMapNode> {

		/**
		 * Presence of this key in the request JSON is what selects this option class in fromJson.
		 */
		private static final String FINDINGS_FILTER_PARAMETER_NAME = "findingsFilter";

		/** Settings that specify the type of findings that should be shown. */
		@JsonProperty(FINDINGS_FILTER_PARAMETER_NAME)
		private BasicFindingsFilterSettings findingsFilterSettings;

		@JsonIgnore
		private IFindingsRetriever findingsRetriever;

		@JsonIgnore
		private ExtendedTrackedFindingUtils.ExtendedFindingLookup findingLookup;

		@JsonIgnore
		private CommitDescriptor commit;

		/**
		 * Since {@link #prepareForPath} might get called from different threads, the {@link ConcurrentHashMap}
		 * ensures thread safe read/write operations. Entries are removed again in {@link #finishPath}.
		 */
		@JsonIgnore
		private final ConcurrentMap<UniformPath, List<ExtendedTrackedFinding>> preLoadedFindingsStore = new ConcurrentHashMap<>();

		@Override
		public void init(
				PublicProjectId primaryPublicId,
				IndexLayer indexLayer,
				ProjectStorageSystem projectStorageSystem,
				CommitDescriptor commit) throws StorageException {
			FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(primaryPublicId,
					projectStorageSystem, indexLayer);
			// The retriever is built once per option in init and reused for every file, so init
			// must run before prepareForPath.
			findingsRetriever = IFindingsRetriever.getFindingsRetriever(false, false, calculationInfo);
			findingLookup = ExtendedTrackedFindingUtils.buildLookup(calculationInfo);
			this.commit = commit;
		}

		@Override
		public Set<UniformPath> filterPaths(Set<UniformPath> paths) {
			// no path filtering for finding metric
			return paths;
		}

		@Override
		public IColorOption<FindingsResolvedMethodTreeMapNode> parseColorOption(JsonNode jsonNode) {
			Class<? extends IColorOption<FindingsResolvedMethodTreeMapNode>> targetClass;
			// The color option is picked by its first distinguishing key in this fixed order, so a
			// body with several of these keys gets the earliest match.
			if (jsonNode.has("minReferencesColor")) {
				targetClass = IColorOption.MatchedIssuesColorOption.class;
			} else if (jsonNode.has("minFindingsColor")) {
				targetClass = IColorOption.NumberOfFindingsColorOption.class;
			} else if (jsonNode.has("colorBlindMode")) {
				targetClass = IColorOption.FindingsSeverityColorOption.class;
			} else {
				throw new BadRequestException("Unable to detect correct color option from " + jsonNode);
			}
			try {
				return JsonUtils.getJsonMapper().treeToValue(jsonNode, targetClass);
			} catch (JacksonException e) {
				throw new BadRequestException("Unable to deserialize color option: " + jsonNode, e);
			}
		}

		@Override
		public FindingsResolvedMethodTreeMapNode createLeafNode(
				UniformPath filePath,
				AssociatedMethodInfo methodInfo,
				Set<MelnevoIssueId> matchedIssues) {
			// Findings come only from the store filled by prepareForPath, so a leaf node for a
			// file that was not prepared, or was already finished, fails the state check.
			List<ExtendedTrackedFinding> fileFindings = preLoadedFindingsStore.get(filePath);
			Preconditions.checkState(
					fileFindings != null,
					"Did not preload findings for %s",
					filePath);
			List<ExtendedTrackedFinding> findings = extractMethodFindings(methodInfo.getLocation(), fileFindings);
			return new FindingsResolvedMethodTreeMapNode(filePath, methodInfo, findings, matchedIssues);
		}

		private static List<ExtendedTrackedFinding> extractMethodFindings(
				MethodLocation methodLocation,
				List<ExtendedTrackedFinding> fileFindings) {
			return fileFindings.stream().filter(isMatching(methodLocation)).toList();
		}

		private static Predicate<? super TrackedFinding> isMatching(MethodLocation methodLocation) {
			return finding -> {
				ElementLocation location = finding.getLocation();
				// A finding matches when it lies in the same file and its offset range overlaps
				// the method region at all, with both ends inclusive. For example, a finding
				// spanning 90 to 120 matches a method spanning 100 to 200, and so does one ending
				// exactly at 100. Findings without a text region never match.
				return (location instanceof TextRegionLocation findingLocation) && (Objects.equals(
						methodLocation.getUniformPath().toStringAsMigrationFrontier(),
						findingLocation.getUniformPath()) && findingLocation
								.getRawEndOffset() >= methodLocation.getRegion().getStart()
						&& findingLocation.getRawStartOffset() <= methodLocation.getRegion().getEnd());
			};
		}

		@Override
		public FindingsResolvedMethodTreeMapNode createIntermediateNode(String filePath) {
			return new FindingsResolvedMethodTreeMapNode(filePath);
		}

		@Override
		public void prepareForPath(UniformPath filePath) throws StorageException {
			// A second prepare for the same path replaces the earlier list rather than merging
			// with it.
			preLoadedFindingsStore.put(filePath, loadFileFindings(filePath));
		}

		private List<ExtendedTrackedFinding> loadFileFindings(UniformPath filePath) throws StorageException {
			List<TrackedFinding> fileFindings = findingsRetriever.getFindings(filePath, commit);
			// Flag information is looked up for exactly the findings just loaded, so enhance can
			// attach it to each of them.
			Map<String, FindingBlacklistInfo> blacklistLookup = findingsRetriever.getFlaggedFindings(fileFindings,
					commit);

			List<ExtendedTrackedFinding> extendedTrackedFindings = findingLookup.enhance(fileFindings,
					blacklistLookup, Collections.emptyMap());
			// The request's filter settings are applied last, after enhancement, so they can use
			// the attached flag and type information.
			return BasicFindingFilterUtils.filterFindings(extendedTrackedFindings, findingsFilterSettings,
					findingLookup.getTypeIdToTypeDescription()).filteredFindings();
		}

		@Override
		public void finishPath(UniformPath filePath) {
			// Dropping the entry keeps the store limited to files still being processed.
			preLoadedFindingsStore.remove(filePath);
		}

	}

	/**
	 * Represent coverage metrics.
	 */
	@ThreadSafe
	final class LineCoverageMetricOption implements IMetricOption<CoverageMethodTreeMapNode> {

		/**
		 * Presence of this key in the request JSON is what selects this option class in fromJson.
		 */
		private static final String PARTITION_SELECTION_PARAMETER_NAME = "partitionSelection";

		/** necessary for coverage metric */
		@JsonProperty
		private PartitionSelection partitionSelection;

		@JsonIgnore
		private List<String> resolvedPartitions;

		@JsonIgnore
		private LineCoverageIndex lineCoverageIndex;

		@JsonIgnore
		private TokenElementLineInfoIndex tokenElementLineInfoIndex;

		@JsonIgnore
		private ExtendedResourceTypeIndex extendedResourceTypeIndex;

		/**
		 * Provides a list of partitions or utilizes all available partitions, depending on the "useAll" flag.
		 */
		private record PartitionSelection(
				@JsonProperty List<String> partitions,
				@JsonProperty boolean useAll) {
		}

		private record PreLoadedData(
				LineOffsetConverter lineOffsetConverter,
				LineCoverageInfo coverage) {
		}

		/**
		 * Since {@link #prepareForPath} might get called from different threads, the {@link ConcurrentHashMap}
		 * ensures thread safe read/write operations. Entries are removed again in {@link #finishPath}.
		 */
		@JsonIgnore
		private final ConcurrentMap<UniformPath, PreLoadedData> preLoadedDataStore = new ConcurrentHashMap<>();

		@Override
		public void init(
				PublicProjectId primaryPublicId,
				IndexLayer indexLayer,
				ProjectStorageSystem projectStorageSystem,
				CommitDescriptor commit) throws StorageException {
			lineCoverageIndex = projectStorageSystem.<LineCoverageIndex> openProjectIndex(LineCoverageIndex.class,
					HistoryAccessOption.readCommit(commit));
			tokenElementLineInfoIndex = projectStorageSystem
					.<TokenElementLineInfoIndex> openProjectIndex(TokenElementLineInfoIndex.class,
							HistoryAccessOption.readCommit(commit));
			extendedResourceTypeIndex = projectStorageSystem
					.<ExtendedResourceTypeIndex> openProjectIndex(ExtendedResourceTypeIndex.class,
							HistoryAccessOption.readCommit(commit));
			// With useAll set, the explicit partition list is ignored and every partition known to
			// the coverage index at this commit is used.
			if (partitionSelection.useAll) {
				resolvedPartitions = lineCoverageIndex.getPartitions();
			} else {
				resolvedPartitions = partitionSelection.partitions();
			}
		}

		@Override
		public Set<UniformPath> filterPaths(Set<UniformPath> paths) throws StorageException {
			// remove paths that are related to test code
			Set<UniformPath> testCodePaths = extendedResourceTypeIndex.getTestCodePaths(paths);
			// The original set is returned unchanged when it holds no test code paths, and a
			// filtered copy otherwise, so the caller's set is never modified.
			if (testCodePaths.isEmpty()) {
				return paths;
			}
			Set<UniformPath> result = new HashSet<>(paths);
			result.removeAll(testCodePaths);
			return result;
		}

		@Override
		public IColorOption<CoverageMethodTreeMapNode> parseColorOption(JsonNode jsonNode) {
			try {
				return JsonUtils.getJsonMapper().treeToValue(jsonNode, IColorOption.LineCoverageColorOption.class);
			} catch (JacksonException e) {
				throw new BadRequestException("Unable to deserialize color option: " + jsonNode, e);
			}
		}

		@Override
		public void prepareForPath(UniformPath filePath) throws StorageException {
			// The coverage indexes are keyed by the code path, while the store stays keyed by the
			// path the caller passed, because createLeafNode and finishPath look the entry up by
			// that original path.
			UniformPath codePath = filePath.resolveToCodePath();
			CoverageAdjustmentData coverageAdjustmentData = tokenElementLineInfoIndex
					.getCoverageAdjustmentData(codePath.toString()).orElse(null);
			// Adjustment data is optional, but a missing line offset converter is treated as a
			// storage failure because method offsets cannot be mapped to lines without it.
			LineOffsetConverter lineOffsetConverter = tokenElementLineInfoIndex.getRawLineOffsetConverter(codePath)
					.orElseThrow(() -> new StorageException(
							"Could not find line offset converter for " + codePath));
			LineCoverageInfo coverage = getCoverage(codePath, coverageAdjustmentData);
			preLoadedDataStore.put(filePath, new PreLoadedData(lineOffsetConverter, coverage));
		}

		@Override
		public void finishPath(UniformPath filePath) {
			preLoadedDataStore.remove(filePath);
		}

		@Override
		public CoverageMethodTreeMapNode createLeafNode(
				UniformPath filePath,
				AssociatedMethodInfo methodInfo,
				Set<MelnevoIssueId> matchedIssues) {
			PreLoadedData preLoadedData = preLoadedDataStore.get(filePath);
			Preconditions.checkState(
					preLoadedData != null,
					"No preloaded data found for %s",
					filePath);
			LineOffsetConverter lineOffsetConverter = preLoadedData.lineOffsetConverter();
			LineCoverageInfo coverage = preLoadedData.coverage();
			// Both region ends are converted to lines and the range is inclusive, so a method
			// lying on lines 10 to 14 counts five lines.
			int startLine = lineOffsetConverter.getLine(methodInfo.getLocation().getRegion().getStart());
			int endLine = lineOffsetConverter.getLine(methodInfo.getLocation().getRegion().getEnd());
			CompactLines methodLines = new CompactLines();
			methodLines.addRange(startLine, endLine);

			// Only lines that are both coverable and inside the method are counted. For example, 8
			// coverable lines of which 5 are covered give 8 and 5.
			int coverableLines = coverage.getAllCoverableLines().intersection(methodLines).size();
			int coveredLines = coverage.getCoveredLines().intersection(methodLines).size();
			return new CoverageMethodTreeMapNode(filePath, methodInfo, coverableLines, coveredLines, matchedIssues);
		}

		private @NonNull LineCoverageInfo getCoverage(
				UniformPath filePath,
				CoverageAdjustmentData coverageAdjustmentData) throws StorageException {
			// Coverage from all resolved partitions is merged into the first non-null entry; null
			// entries are skipped.
			Optional<LineCoverageInfo> resolvedCoverage = lineCoverageIndex
					.getAllCoverageForFile(resolvedPartitions, filePath)
					.stream().filter(Objects::nonNull)
					.<LineCoverageInfo> reduce((c1, c2) -> {
						c1.addAll(c2);
						return c1;
					});
			// With no coverage in any partition, an empty info is still run through the adjuster,
			// which is told that no coverage was found.
			LineCoverageInfo coverageInfo = resolvedCoverage.orElseGet(() -> new LineCoverageInfo(false));
			CoverageAdjuster.correctLineCoverage(filePath.toString(), coverageAdjustmentData,
					coverageInfo, resolvedCoverage.isPresent());
			return coverageInfo;
		}

		@Override
		public CoverageMethodTreeMapNode createIntermediateNode(String filePath) {
			return new CoverageMethodTreeMapNode(filePath);
		}
	}
}
