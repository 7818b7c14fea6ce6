package com.melnevo.index.external.update;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import com.melnevo.core.analysis.IIndexDelta;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import com.melnevo.core.analysis.IndexDelta;
import com.melnevo.core.analysis.PostStepParameterInjection;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisProcessingCommitIndex;
import com.melnevo.index.external.ExternalAnalysisValueIndex;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoCompilationCommand;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoDependencyInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMetrics;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultLineCoverage;
import com.melnevo.index.external.result.ExternalAnalysisResultMetricSchemaChange;
import com.melnevo.index.external.result.ExternalAnalysisResults;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.project.MetricSchemaChangeEntry;
import com.melnevo.index.report.result.metrics.MetricEntryUpdater;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultCompileCommandProcessor;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultDependencyInfoProcessor;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultMetricsProcessor;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultProcessorBase;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultProcessorManager;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterUtils;
import com.melnevo.index.repository.RepositoryLastChangeUtils;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.core.PathLookupIndex;
import com.melnevo.index.resource.path_lookup.PathLookupOptions;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.Nullable;

/**
 * Processes imported external analysis results by handing them over to the registered result processors and
 * propagates the changes to dependent indexes such as the repository log and the element history.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ExternalAnalysisResultsProcessor extends ChangeProcessorAnalysisStep {

	/**
	 * How many file paths we try to process at once, i.e., retrieve from the {@link #externalAnalysisPresentIndex}, in
	 * one chunk.
	 */
	private static final int ELEMENT_CHUNK_SIZE = 200;

	private static final Logger LOGGER = LogManager.getLogger();

	@DeltaSource(ExternalAnalysisValueIndex.class) private ExternalAnalysisValueIndex.Delta delta;

	@DeltaSource(ExternalAnalysisProcessingCommitIndex.class) private IIndexDelta ignoredCommitIndexDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY) private CommitDescriptorIndex commitDescriptorIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE) private RepositoryLogIndex repositoryLogIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE) private RepositoryLogFileIndex repositoryLogFileIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE) private ElementHistoryIndex elementHistoryIndex;

	/**
	 * This reads the present revision. The parent field below reads the previous revision, and
	 * comparing the two yields deletions.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY) private ExternalAnalysisValueIndex externalAnalysisPresentIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private ExternalAnalysisValueIndex externalAnalysisPresentParentIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY) private BasicTokenElementIndex basicTokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY) private PathLookupIndex pathLookupIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "metrics") private MetricsIndex metricsIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = "metric-schema")
	private MetricSchemaIndex metricSchemaIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalResultsPartitionLastUpdateIndex partitionLastUpdateIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE) private MethodLastTestedIndex methodLastTestedIndex;

	/**
	 * This is the previous revision's coverage, which is the source of stale coverage paths.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY) private LineCoverageIndex previousLineCoverageIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE) private ExternalAnalysisStatusIndex statusIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAnalysisProcessingCommitIndex externalAnalysisCommitIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisPartitionIndex externalAnalysisPartitionIndex;

	/**
	 * For each processed result type a processor is registered, so that each result type is handled by its own
	 * processor.
	 */
	@StepParameterObject
	private final ExternalAnalysisResultProcessorManager processorManager = new ExternalAnalysisResultProcessorManager();

	@StepParameterObject
	private final ExternalAnalysisResultDependencyInfoProcessor dependencyProcessor = new ExternalAnalysisResultDependencyInfoProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultCompileCommandProcessor compilationCommandsProcessor = new ExternalAnalysisResultCompileCommandProcessor();

	@StepParameterObject
	private final ExternalAnalysisResultMetricsProcessor metricsProcessor = new ExternalAnalysisResultMetricsProcessor();

	/**
	 * Marks the partitions for which at least one processor told us not to clear out existing data from previous
	 * uploads.
	 * <p>
	 * We will make sure never to delete file paths for partitions marked in this map.
	 */
	private final Map<String, Boolean> keepExistingDataInPartition = new HashMap<>();

	/**
	 * The last real (non external analysis) code commit on the branch, or the scheduling commit if there is none.
	 */
	private CommitDescriptor effectiveCodeCommit;

	/** Whether a real code commit was found on the branch. */
	private boolean hasRealCodeCommit;

	private List<ExternalAnalysisCommitInfo> externalAnalysisCommits;

	/**
	 * Caches the external analysis commits for further processing in {@link #execute()} and determines the last code
	 * commit.
	 */
	@PostStepParameterInjection
	private void setUp() throws StorageException {
		// This runs after parameter injection, so the indexes are available. The commit list is
		// read once and reused for status, log and partition updates.
		externalAnalysisCommits = externalAnalysisCommitIndex.getProcessingCommits();
		Optional<CommitDescriptor> lastCodeCommit = RepositoryLastChangeUtils.findLastCommitOfType(getSchedulingCommit(),
				ECommitType.CODE_COMMIT, repositoryLogIndex, commitDescriptorIndex);
		hasRealCodeCommit = lastCodeCommit.isPresent();
		// Without a real code commit, the scheduling commit is used instead.
		// isFirstUploadAfterCodeCommit then compares against the scheduling commit's timestamp,
		// while hasRealCodeCommit stays false and disables the "real" variants.
		effectiveCodeCommit = lastCodeCommit.orElseGet(this::getSchedulingCommit);
	}

	@Override
	public void execute() throws Exception {
		try {
			processCommits();
			// The status is written on success and on failure, then the failure is rethrown.
			// Catching Throwable also records Errors.
			updateExternalAnalysisStatus(null);
		} catch (Throwable t) {
			updateExternalAnalysisStatus(t);
			throw t;
		}
	}

	private void updateExternalAnalysisStatus(Throwable error) throws StorageException {
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				EExternalAnalysisProcessingStatus.PROCESSED, error == null);

		if (error != null) {
			// Only the message of the failure is stored, not its stack trace.
			step.addMessage("Fatal: " + error.getMessage());
		}
		for (ExternalAnalysisResultProcessorBase<?> processor : processorManager.getAllProcessors()) {
			List<String> uploadStatusMessages = processor.getUploadStatusMessages();
			if (!uploadStatusMessages.isEmpty()) {
				step.addMessages(uploadStatusMessages);
			}
		}
		statusIndex.runWithLock(lockedIndexAccess -> updateStatusInIndex(lockedIndexAccess, step));
	}

	private void updateStatusInIndex(ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndexAccess,
			ExternalAnalysisProcessingStepInfo step) throws StorageException {
		for (ExternalAnalysisCommitInfo externalAnalysisCommit : externalAnalysisCommits) {
			CommitDescriptor commit = externalAnalysisCommit.getCommit();
			// Each commit being processed must already have a status. A missing one fails with an
			// IllegalStateException instead of creating a new status.
			lockedIndexAccess.updateStatus(commit, () -> {
				throw new IllegalStateException("Expected already present status for %s".formatted(commit));
			}, status -> status.addProcessingStep(step));
		}
	}

	/**
	 * Registers the result processors and processes the external analysis results of all partitions of the external
	 * analysis commits.
	 */
	private void processCommits() throws StorageException {
		processorManager.register(ExternalAnalysisImportInfoMetrics.class, metricsProcessor);
		processorManager.register(ExternalAnalysisImportInfoCompilationCommand.class, compilationCommandsProcessor);
		processorManager.register(ExternalAnalysisImportInfoDependencyInfo.class, dependencyProcessor);

		Map<String, IndexDelta<String>> changesByPartition = delta.deltaPerPartition();
		Set<String> allAddedOrEditedPaths = new HashSet<>();
		Set<String> allDeletedPaths = new HashSet<>();
		Set<String> allProcessedPaths = new HashSet<>();
		Set<String> allStaleCoveragePaths = new HashSet<>();

		// Several commits of the same partition in one schedule are processed once per partition.
		List<String> partitionsToProcess = externalAnalysisCommits.stream()
				.map(ExternalAnalysisCommitInfo::getPartition).distinct().toList();
		Map<String, CommitDescriptor> previousLastUpdateByPartition = partitionLastUpdateIndex.getPartitionToLastUpdateMap(
				partitionsToProcess);

		for (String partition : partitionsToProcess) {
			LOGGER.debug("Processing partition {}", partition);

			// A partition can appear among the commits without having a value delta. The empty
			// default still lets additional paths and full deltas apply.
			IndexDelta<String> delta = changesByPartition.getOrDefault(partition, IndexDelta.empty());
			LOGGER.debug("Original delta: {}", delta);

			CommitDescriptor previousLastUpdate = previousLastUpdateByPartition.get(partition);

			// A mutable copy is taken because coverage paths are added to it next.
			Set<String> additionalChangedPaths = new HashSet<>(determineAdditionalChangedPaths(previousLastUpdate,
					partition));
			additionalChangedPaths.addAll(
					determineCoveragePathsOfFirstUploadAfterCodeCommit(previousLastUpdate, partition));
			LOGGER.debug("Determined additional changed paths: {}", additionalChangedPaths);

			// An empty set at the previous revision means this partition has never received an
			// upload before, so a full delta from all current uploads is computed below.
			boolean containsInitialExternalCommit = externalAnalysisPresentParentIndex.getPathsWithExternalUploads(
					partition).isEmpty();

			delta = determineDeltaForPartition(partition, delta, containsInitialExternalCommit, additionalChangedPaths);
			LOGGER.debug("Extended delta: {}", delta);

			ExtractionResult extractionResult = storeOrExtractAddedOrChangedResults(delta, partition,
					additionalChangedPaths, previousLastUpdate);
			LOGGER.debug("Files without analysis result: {}", extractionResult.filesWithoutAnalysisResults());

			allAddedOrEditedPaths.addAll(delta.getAddedOrChangedKeys());
			// Deletion must run after storeOrExtractAddedOrChangedResults, because the extraction
			// is what marks partitions in keepExistingDataInPartition, and deleteRemovedEntries
			// reads that flag.
			deleteRemovedEntries(extractionResult.filesWithoutAnalysisResults(), new ArrayList<>(delta.getDeletedKeys()),
					partition);
			allDeletedPaths.addAll(delta.getDeletedKeys());
			allProcessedPaths.addAll(extractionResult.processedPaths());

			allStaleCoveragePaths.addAll(deleteStaleLineCoverage(previousLastUpdate, partition, extractionResult,
					new ArrayList<>(delta.getDeletedKeys())));
		}

		// Paths whose stale coverage was removed and which were not processed again count as deleted.
		allDeletedPaths.addAll(Sets.difference(allStaleCoveragePaths, allProcessedPaths));

		updateLastUpdated(partitionsToProcess);

		generateAndStoreElementHistoryEntries(allAddedOrEditedPaths);
		writeRepositoryLogEntry(externalAnalysisCommits, allAddedOrEditedPaths, allDeletedPaths);

		updateExternalAnalysisPartitionIndex();
	}

	private void updateLastUpdated(List<String> partitionsToProcess) throws StorageException {
		// Every processed partition is recorded with the scheduling commit as its last upload.
		PairList<String, CommitDescriptor> partitionsLastUpdated = partitionsToProcess.stream()
				.collect(PairList.toPairList(Function.identity(), s -> getSchedulingCommit()));
		partitionLastUpdateIndex.setPartitionsLastUpdated(getSchedulingCommit(), getLastUploadTimestampByPartition());
		methodLastTestedIndex.setPartitionsLastUpload(partitionsLastUpdated);
	}

	private Map<String, Long> getLastUploadTimestampByPartition() {
		// The merge function keeps the latest timestamp when several commits share a partition.
		// For example, 100 and 250 give 250. Without it, toMap would throw on the duplicate key.
		return externalAnalysisCommits.stream()
				.collect(Collectors.toMap(ExternalAnalysisCommitInfo::getPartition,
						CommitAssociatedObjectBase::getTimestamp, Math::max));
	}

	/**
	 * Determines the index delta that needs to be processed, given a partition and a set of additional paths.
	 */
	private IndexDelta<String> determineDeltaForPartition(
			String partition,
			IndexDelta<String> delta,
			boolean containsInitialExternalCommit,
			Set<String> additionalChangedPaths
	) throws StorageException {
		if (!additionalChangedPaths.isEmpty()) {
			delta = IndexDelta.aggregateDeltas(
					new IndexDelta<>(additionalChangedPaths, Collections.emptySet()),
					delta
			);
		}

		// Additional paths enter the delta as added or changed only, never as deleted, so they are
		// reprocessed from the current upload data.
		if (containsInitialExternalCommit || EFeatureToggle.FORCE_FULL_EXTERNAL_UPLOAD_DELTA.isEnabled()) {
			// There was no external upload before (or a full delta is forced), so calculate a delta from all
			// current and previous uploads of the partition.
			Set<String> keysOfCurrentUploads = externalAnalysisPresentIndex.getPathsWithExternalUploads(partition);
			Set<String> keysOfPreviousUploads = externalAnalysisPresentParentIndex.getPathsWithExternalUploads(
					partition);
			// The deleted keys are paths present at the previous revision but missing now. With no
			// previous uploads, this set is empty.
			Set<String> deletedFileKeys = Sets.difference(keysOfPreviousUploads, keysOfCurrentUploads);
			IndexDelta<String> externalUploadIndexDelta = new IndexDelta<>(keysOfCurrentUploads, deletedFileKeys);
			LOGGER.debug("Using external upload delta {}", externalUploadIndexDelta);
			delta = IndexDelta.aggregateDeltas(delta, externalUploadIndexDelta);
		}
		return delta;
	}

	/**
	 * Whether we should detect changed/deleted files for this partition or assume that the upload already contains all
	 * entries that should exist for the partition. We should only drop deleted entries
	 * if the upload is not an upload intended to add more data to an already existing set of data.
	 */
	private boolean shouldHandleDeletesFor(String partition) {
		// Partitions never marked handle deletes by default.
		return !keepExistingDataInPartition.getOrDefault(partition, false);
	}

	/**
	 * Returns whether the partition was never updated before or its last update happened before the effective code
	 * commit.
	 */
	private boolean isFirstUploadAfterCodeCommit(CommitDescriptor lastPartitionUpdate) {
		// A null value means the partition was never updated. The comparison is strict, so an
		// update with the same timestamp as the code commit does not count as coming before it.
		return lastPartitionUpdate == null || lastPartitionUpdate.getTimestamp() < effectiveCodeCommit.getTimestamp();
	}

	/**
	 * Determines the paths that must be processed in addition to the delta: all uploaded paths of the partition for
	 * merge commits, otherwise the files changed and still present on the branch since the previous partition update.
	 */
	private Set<String> determineAdditionalChangedPaths(
			@Nullable CommitDescriptor previousLastUpdateCommit,
			String partition
	) throws StorageException {
		// A merge commit can change any file, so every uploaded path of the partition is
		// reprocessed. In this case the previous update is not consulted.
		if (getParentedSchedulingCommit().isMergeCommit()) {
			LOGGER.debug("Found merge commit, so full analysis of this partition is needed");
			return new HashSet<>(externalAnalysisPresentIndex.getPathsWithExternalUploads(partition));
		} else if (previousLastUpdateCommit == null) {
			LOGGER.debug("No previous commit found, so nothing to do");
			return Collections.emptySet();
		}

		Optional<ParentedCommitDescriptor> latestCommitOnBranch = commitDescriptorIndex.getLatestCommitForBranch(
				getSchedulingCommit().getBranchName());
		if (latestCommitOnBranch.isEmpty()) {
			LOGGER.debug("No latest commit found, so nothing to do");
			return Collections.emptySet();
		}

		// The file entries are collected from the previous partition update's timestamp up to the
		// latest commit on the scheduling branch.
		List<RepositoryLogFileEntry> entries = RepositoryContentUpdaterUtils.getRepositoryLogFileEntries(
				previousLastUpdateCommit.getTimestamp(), latestCommitOnBranch.get().getCommit(),
				commitDescriptorIndex,
				repositoryLogIndex, repositoryLogFileIndex);
		LOGGER.debug("Found {} repository entries: {}", entries.size(), entries);
		return UniformPathCompatibilityUtil.asUniformPathStringSet(
				RepositoryContentUpdaterUtils.determineChangedAndStillPresentFiles(
						entries));
	}

	/**
	 * Like {@link #isFirstUploadAfterCodeCommit}, but only true if the partition was updated before and a real code
	 * commit exists on the branch.
	 */
	private boolean isFirstUploadAfterRealCodeCommit(@Nullable CommitDescriptor previousLastUpdateCommit) {
		// The null check comes first. The variant without "real" would treat null as a first
		// upload, but this one must not.
		return previousLastUpdateCommit != null && hasRealCodeCommit && isFirstUploadAfterCodeCommit(
				previousLastUpdateCommit);
	}

	/**
	 * If this is the first upload after a real code commit, returns all file paths contained in the test coverage
	 * uploads of the partition, otherwise an empty set.
	 */
	private Set<String> determineCoveragePathsOfFirstUploadAfterCodeCommit(
			@Nullable CommitDescriptor previousLastUpdateCommit,
			String partition
	) {
		if (!isFirstUploadAfterRealCodeCommit(previousLastUpdateCommit)) {
			return Collections.emptySet();
		}

		// Only commits of this partition that carry test coverage contribute paths. Each commit's
		// contained file paths are merged into a single set.
		return externalAnalysisCommits.stream().filter(commitInfo -> partition.equals(commitInfo.getPartition()) &&
						commitInfo.getTypes().contains(EExternalAnalysisResultType.TEST_COVERAGE))
				.flatMap(commitInfo -> commitInfo.getContainedFilePaths().stream()).collect(Collectors.toSet());
	}

	/**
	 * Removes line coverage of the previous code commit for paths of the partition that received no new coverage, were
	 * not deleted and are not among the files without analysis results. Returns the paths whose coverage was removed.
	 */
	private Set<String> deleteStaleLineCoverage(
			@Nullable CommitDescriptor previousLastUpdateCommit,
			String partition,
			ExtractionResult extractionResult,
			List<String> deletedKeys
	) throws StorageException {
		// Nothing is removed when the partition keeps existing data, or when the partition is not
		// on its first upload since a real code commit.
		if (!shouldHandleDeletesFor(partition) || !isFirstUploadAfterRealCodeCommit(previousLastUpdateCommit)) {
			return Collections.emptySet();
		}

		// The set is narrowed in place. A path survives only if it had coverage at the previous
		// revision and received none now, was not deleted, and had a result in the upload.
		Set<String> stalePaths = previousLineCoverageIndex.getUniformPathsOfPartition(partition);
		stalePaths.removeAll(extractionResult.pathsWithLineCoverage());
		deletedKeys.forEach(stalePaths::remove);
		// Files without analysis results are already handled by deleteRemovedEntries.
		extractionResult.filesWithoutAnalysisResults().forEach(path -> stalePaths.remove(path.toString()));
		if (stalePaths.isEmpty()) {
			return Collections.emptySet();
		}

		LOGGER.debug("Removing line coverage of {} paths of the previous code commit from {}", stalePaths.size(),
				partition);
		processorManager.getProcessorForImportClass(ExternalAnalysisImportInfoLineCoverage.class)
				.processDeleted(CollectionUtils.map(stalePaths, path -> new PartitionAndPath(partition, path)),
						getSchedulingCommit());
		return stalePaths;
	}

	/** Writes the entry in the repository log and in the information about files contained in the schedule. */
	private void writeRepositoryLogEntry(
			List<ExternalAnalysisCommitInfo> externalAnalysisCommits,
			Set<String> addedOrEditedPaths,
			Set<String> deletedPaths
	) throws StorageException {
		// This sorts newest first, so the primary commit is the one with the latest timestamp. Its
		// message, user and upload time represent the whole schedule.
		externalAnalysisCommits = CollectionUtils.sort(externalAnalysisCommits,
				Comparator.comparing(CommitAssociatedObjectBase::getTimestamp).reversed());
		ExternalAnalysisCommitInfo primaryCommit = externalAnalysisCommits.getFirst();

		String message = primaryCommit.getMessage();
		// If several commits were merged into one schedule, note the upload timestamps and partitions of the other
		// commits that contributed to the uploaded data.
		if (externalAnalysisCommits.size() > 1) {
			Set<String> additionalPartitions = externalAnalysisCommits.stream()
					.map(ExternalAnalysisCommitInfo::getPartition)
					.filter(Predicate.not(primaryCommit.getPartition()::equals)).collect(Collectors.toSet());
			// skip(1) omits the primary commit, so only the other commits' upload times are
			// listed.
			message += ". Integrating previously uploaded data from " + externalAnalysisCommits.stream().skip(1)
					.map(commit -> DateTimeUtils.getUiFormattedDateString(commit.getUploadTimestamp()))
					.collect(Collectors.joining(", "));
			if (!additionalPartitions.isEmpty()) {
				message += " in partitions " + StringUtils.concat(additionalPartitions, ", ");
			}
		}

		String username = primaryCommit.getUsername();
		Long uploadTimestamp = primaryCommit.getUploadTimestamp();
		// Only this exact partition name is logged as a code review commit. All other partitions
		// count as external analysis.
		ECommitType commitType = "code-review-findings".equals(
				primaryCommit.getPartition()) ? ECommitType.CODE_REVIEW : ECommitType.EXTERNAL_ANALYSIS;

		RepositoryContentUpdaterUtils.writeRepositoryLogEntry(getSchedulingCommit(),
				EExternalUploadType.EXTERNAL_ANALYSIS, message, username, 0, addedOrEditedPaths.size(),
				deletedPaths.size(), uploadTimestamp, repositoryLogIndex, commitType);
		RepositoryContentUpdaterUtils.writeRepositoryLogFileEntries(getSchedulingCommit(),
				UniformPathCompatibilityUtil.convertCollection(addedOrEditedPaths),
				UniformPathCompatibilityUtil.convertCollection(deletedPaths), commitType,
				repositoryLogFileIndex);
	}

	/**
	 * Iterates in chunks over the added or edited paths of the delta, reads their results from
	 * {@link #externalAnalysisPresentIndex}, stores unbuffered results and hands the rest over to the processors.
	 */
	private ExtractionResult storeOrExtractAddedOrChangedResults(
			IndexDelta<String> delta,
			String partition,
			Set<String> additionalChangedPaths,
			CommitDescriptor lastPartitionUpdate
	) throws StorageException {
		Set<UniformPath> filesWithNoAnalysisResults = new HashSet<>();
		Set<String> processedPaths = new HashSet<>();
		Set<String> pathsWithLineCoverage = new HashSet<>();
		// The delta's added paths are split into chunks of at most 200. For example, 450 paths
		// give chunks of 200, 200 and 50.
		List<List<String>> addedFilesChunks = Lists.partition(new ArrayList<>(delta.getAddedOrChangedKeys()),
				ELEMENT_CHUNK_SIZE);
		for (List<String> addedFilesChunk : addedFilesChunks) {
			List<ExternalAnalysisResults> analysisResults = externalAnalysisPresentIndex.getExternalAnalysisResults(
					partition, addedFilesChunk);

			// Paths added only because of repository changes or coverage may legitimately lack a
			// result, so no warning is logged for them.
			warnIfAnalysisResultIsMissing(additionalChangedPaths, addedFilesChunk, analysisResults);

			// Metric schema changes are written directly, before the processors extract the same
			// chunk.
			storeUnbufferedResults(analysisResults);

			ExtractionResult chunkResult = extractProcessorBasedResults(
					UniformPathCompatibilityUtil.convertCollection(addedFilesChunk), analysisResults,
					partition, lastPartitionUpdate);
			filesWithNoAnalysisResults.addAll(chunkResult.filesWithoutAnalysisResults());
			processedPaths.addAll(chunkResult.processedPaths());
			pathsWithLineCoverage.addAll(chunkResult.pathsWithLineCoverage());
		}
		return new ExtractionResult(filesWithNoAnalysisResults, processedPaths, pathsWithLineCoverage);
	}

	private static void warnIfAnalysisResultIsMissing(
			Set<String> additionalChangedPaths,
			List<String> addedFiles,
			List<ExternalAnalysisResults> analysisResults
	) {
		// This relies on getExternalAnalysisResults returning one entry per requested path, in the
		// same order, so that index i of both lists refers to the same file.
		for (int i = 0; i < addedFiles.size(); i++) {
			String uniformPath = addedFiles.get(i);
			ExternalAnalysisResults analysisResult = analysisResults.get(i);
			if (isAnalysisResultMissing(analysisResult) && !additionalChangedPaths.contains(uniformPath)) {
				LOGGER.warn("Missing value for file {}", uniformPath);
			}
		}
	}

	/** Processes results that do not need any buffering and can thus be stored right away. */
	private void storeUnbufferedResults(List<ExternalAnalysisResults> analysisResultsByFile) throws StorageException {
		for (ExternalAnalysisResults analysisResult : analysisResultsByFile) {
			// Files with no result contribute no schema changes.
			if (isAnalysisResultMissing(analysisResult)) {
				continue;
			}
			for (ExternalAnalysisResultMetricSchemaChange entry : analysisResult.getByType(
					ExternalAnalysisResultMetricSchemaChange.class)) {
				storeMetricSchemaChanges(entry);
			}
		}
	}

	/**
	 * Processes results by handing them over to registered processors in
	 * {@link ExternalAnalysisResultProcessorManager#getAllProcessors()}.
	 * Files without results are collected in the returned {@link ExtractionResult}.
	 *
	 * @param lastPartitionUpdate the last time the partition was updated, used to decide whether existing data of the
	 *                            partition should be kept
	 */
	private ExtractionResult extractProcessorBasedResults(
			List<UniformPath> addedFiles,
			List<ExternalAnalysisResults> analysisResultsByFile,
			String partition,
			CommitDescriptor lastPartitionUpdate
	) throws StorageException {
		Map<UniformPath, BasicTokenElementInfo> elementLookup = buildBasicTokenElementInfoLookup(addedFiles);
		Set<UniformPath> filesWithNoAnalysisResults = new HashSet<>();
		Set<String> processedPaths = new HashSet<>();
		Set<String> pathsWithLineCoverage = new HashSet<>();
		for (int i = 0; i < addedFiles.size(); i++) {
			UniformPath uniformPath = addedFiles.get(i);
			ExternalAnalysisResults analysisValues = analysisResultsByFile.get(i);
			// These files are collected so that deleteRemovedEntries can drop their old data.
			if (isAnalysisResultMissing(analysisValues)) {
				filesWithNoAnalysisResults.add(uniformPath);
				continue;
			}

			BasicTokenElementInfo element = elementLookup.get(uniformPath);
			UniformPath resolvedPath = uniformPath;
			// Only code paths need an element. Non-code paths are handed to the processors with a
			// null element.
			if (uniformPath.isCodePath() && element == null) {
				element = resolveElementViaSuffixMatching(uniformPath);
				if (element == null) {
					LOGGER.warn("Missing file content for {}", uniformPath);
					// The file is skipped entirely. It is neither added to processedPaths nor to
					// filesWithNoAnalysisResults, so it is not deleted either.
					continue;
				}
				resolvedPath = UniformPathCompatibilityUtil.convert(element.getUniformPath());
				LOGGER.info("Resolved external analysis path {} to {} via path lookup", uniformPath, resolvedPath);
			}

			for (ExternalAnalysisResultProcessorBase<?> processor : processorManager.getAllProcessors()) {
				applyProcessor(partition, resolvedPath, element, processor, analysisValues.getByType(
								processor.getResultClass()), lastPartitionUpdate);
			}

			// The resolved path is recorded, not the uploaded one. Later comparisons against the
			// previous line coverage and the stale path computation work on model paths.
			processedPaths.add(resolvedPath.toString());
			// Only files whose upload actually contains line coverage protect their previous
			// coverage from stale removal.
			if (!analysisValues.getByType(ExternalAnalysisResultLineCoverage.class).isEmpty()) {
				pathsWithLineCoverage.add(resolvedPath.toString());
			}
		}
		// This is persisted once per chunk, after every file of the chunk has been extracted, not
		// once per file.
		processorManager.persistAll(getSchedulingCommit());
		return new ExtractionResult(filesWithNoAnalysisResults, processedPaths, pathsWithLineCoverage);
	}

	/**
	 * Invokes {@link ExternalAnalysisResultProcessorBase#extract} on the processor for each analysis result and marks
	 * the partition to keep its existing data where needed.
	 */
	private void applyProcessor(
			String partition,
			UniformPath uniformPath,
			BasicTokenElementInfo element,
			ExternalAnalysisResultProcessorBase processor,
			List<? extends ExternalAnalysisResult<?>> analysisResults,
			CommitDescriptor lastPartitionUpdate
	) throws StorageException {
		for (ExternalAnalysisResult<?> analysisResult : analysisResults) {
			// Once a partition is marked, it stays marked for the rest of this step. One partial
			// or aggregating result is enough to suppress all later deletes and stale coverage
			// removal for that partition.
			if (shouldKeepExistingData(processor, partition, analysisResult, lastPartitionUpdate)) {
				keepExistingDataInPartition.put(partition, true);
			}

			// The processor receives both the scheduling commit and the effective code commit.
			processor.extract(partition, uniformPath, analysisResult, getSchedulingCommit(), effectiveCodeCommit,
					element);
		}
	}

	private boolean shouldKeepExistingData(
			ExternalAnalysisResultProcessorBase processor,
			String partition,
			ExternalAnalysisResult<?> analysisResult,
			CommitDescriptor lastPartitionUpdate
	) {
		// A partial report always keeps the partition's existing data, whatever the commit timing.
		if (processor.isPartOfPartialReport(partition, analysisResult)) {
			return true;
		}
		// If the upload is the first upload after a code commit, existing analysis results of the partition are not
		// kept. Otherwise, processors that aggregate data of successive uploads keep the existing data.
		return !isFirstUploadAfterCodeCommit(lastPartitionUpdate) && processor.shouldAggregateDataOfSuccessiveUploads();
	}

	/** Looks up the basic token elements of all code paths at once. */
	private Map<UniformPath, BasicTokenElementInfo> buildBasicTokenElementInfoLookup(List<UniformPath> addedFiles)
			throws StorageException {
		Map<UniformPath, BasicTokenElementInfo> lookup = new HashMap<>();

		List<UniformPath> codePaths = CollectionUtils.filter(addedFiles, UniformPath::isCodePath);
		List<BasicTokenElementInfo> elements = basicTokenElementIndex.getTokenElements(
				UniformPathCompatibilityUtil.asUniformPathStrings(codePaths));

		// Element infos are paired with code paths by position. A null element for a path means
		// the token index has no content for it, which later triggers suffix matching.
		CollectionUtils.forEach(codePaths, elements, lookup::put);
		return lookup;
	}

	/**
	 * Resolves an external analysis path to an element via Melnevo's path lookup functionality.
	 * Returns null if no match could be found, indicating the element does not exist in Melnevo's model.
	 */
	private @Nullable BasicTokenElementInfo resolveElementViaSuffixMatching(UniformPath uniformPath)
			throws StorageException {
		Optional<String> resolvedPath = pathLookupIndex.lookupBestPath(uniformPath.toString(),
				PathLookupOptions.defaults());
		if (resolvedPath.isEmpty()) {
			return null;
		}
		// This returns null if the token index has no element for the looked-up path.
		return basicTokenElementIndex.getTokenElement(resolvedPath.get());
	}

	/** Returns whether the upload did not contain any analysis result for a given file. */
	private static boolean isAnalysisResultMissing(ExternalAnalysisResults analysisValues) {
		// A null value and an empty result are treated the same.
		return analysisValues == null || analysisValues.isEmpty();
	}

	private void storeMetricSchemaChanges(ExternalAnalysisResultMetricSchemaChange analysisResult) throws StorageException {
		Collection<MetricSchemaChangeEntry> metricSchemaChangeEntries = analysisResult.getData();

		MetricEntryUpdater.updateMetricEntries(
				metricSchemaChangeEntries, metricsIndex,
				metricSchemaIndex.withTimestamp(getSchedulingCommit().getTimestamp()), basicTokenElementIndex);
	}

	/**
	 * Receives a set of paths and creates entries in the {@link ElementHistoryIndex} for them.
	 *
	 * @param addedOrChangedFiles The files that were added or edited
	 */
	private void generateAndStoreElementHistoryEntries(Set<String> addedOrChangedFiles) throws StorageException {
		PairList<String, ElementHistoryEntry> historyEntries = new PairList<>();
		for (String string : addedOrChangedFiles) {
			// Every added or edited path gets one upload entry at the scheduling commit. Deleted
			// paths get none.
			historyEntries.add(string,
					new ElementHistoryEntry(EElementHistoryChangeType.EXTERNAL_ANALYSIS_UPLOAD, getSchedulingCommit(),
							EChangeEntryOrigin.EXTERNAL_UPLOAD));
		}
		elementHistoryIndex.setHistoryEntries(historyEntries);
	}

	/**
	 * Removes the entries of deleted paths and of paths without analysis results from all processors for which they
	 * are relevant, unless the existing data of the partition should be kept.
	 */
	private void deleteRemovedEntries(
			Set<UniformPath> filesWithoutAnalysisResults,
			List<String> removedEntryUniformPaths,
			String partition
	) throws StorageException {
		if (!shouldHandleDeletesFor(partition)) {
			return;
		}

		// The distinct call ensures a path listed both as without results and as deleted is
		// removed once.
		List<String> pathsToDelete = Stream.concat(filesWithoutAnalysisResults.stream().map(UniformPath::toString),
				removedEntryUniformPaths.stream()).distinct().toList();

		for (ExternalAnalysisResultProcessorBase<?> processor : processorManager.getAllProcessors()) {
			// Each processor only receives paths relevant to it. A processor with none is skipped.
			List<String> filteredPaths = processor.filterToRelevantStringPaths(pathsToDelete);
			if (filteredPaths.isEmpty()) {
				continue;
			}
			LOGGER.debug("Removing {} relevant files from {} {}", filteredPaths.size(), partition,
					processor.getResultType().getReadableName());
			List<PartitionAndPath> deletedPartitionAndPaths = CollectionUtils.map(filteredPaths,
					path -> new PartitionAndPath(partition, path));
			processor.processDeleted(deletedPartitionAndPaths, getSchedulingCommit());
		}
	}

	/** Adds all partitions that have been updated with the given external analysis to the {@link ExternalAnalysisPartitionIndex}. */
	private void updateExternalAnalysisPartitionIndex() throws StorageException {
		for (ExternalAnalysisCommitInfo externalAnalysisCommit : externalAnalysisCommits) {
			// A partition is added once per commit. Several commits of one partition each call
			// addPartition with their own types.
			externalAnalysisPartitionIndex.addPartition(externalAnalysisCommit.getPartition(), getSchedulingCommit(),
					externalAnalysisCommit.getTypes());
		}
	}

	/**
	 * @param filesWithoutAnalysisResults files that were present in the upload but contained no analysis results
	 * @param processedPaths              uniform paths that were processed for this partition
	 * @param pathsWithLineCoverage       uniform paths the processed upload provided line coverage for
	 */
	private record ExtractionResult(Set<UniformPath> filesWithoutAnalysisResults, Set<String> processedPaths,
									Set<String> pathsWithLineCoverage) {
	}
}
