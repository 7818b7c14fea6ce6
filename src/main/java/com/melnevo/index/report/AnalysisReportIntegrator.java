/*
 * Parses every added or changed report from the report content delta in parallel, serializes the
 * resulting import infos and stores them in the metadata and fingerprint indexes. It then removes
 * reports that were deleted or failed to parse, according to each partition's deletion behavior,
 * and records a processing step in the status index. The parallel tasks share the synchronized
 * collections declared below. These are filled while parsing and read only by the deletion and
 * status steps that run after all tasks complete. The order of these phases is fixed: parse,
 * combine the partition mapping, remove reports, set partition update times, report status.
 */
package com.melnevo.index.report;

import com.melnevo.core.analysis.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.index.external.input.SimulinkFindingLocationAdjuster;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMetricSchemaChange;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoProcessStepInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.report.ExternalAnalysisImportInfoFingerprint.SerializedExternalAnalysisImportInfo;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;
import com.melnevo.index.resource.GeneralReportContentIndex;
import com.melnevo.index.resource.ReportContentIndexBase.ReportContent;
import com.melnevo.index.resource.ReportPartitionOriginIndex;
import com.melnevo.index.resource.ReportPartitionOriginIndex.EReportDeletionBehavior;
import com.melnevo.index.resource.ReportPartitionOriginIndex.ReportPartitionOrigin;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.jspecify.annotations.Nullable;

@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class AnalysisReportIntegrator extends AnalysisReportIntegratorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	// Partition used for report content that carries no partition of its own, via
	// getPartitionOrElse.
	public static final String DEFAULT_PARTITION = "external-data-imported-from-repository";
	/** Name of the analysis parameter for disabling the plausibility check for path mapping. */
	public static final String DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING = "disable-plausibility-check";

	/** The index that gives access to all report files. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private GeneralReportContentIndex reportContentIndex;

	/** Index that tracks the origins of external analysis data partitions. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ReportPartitionOriginIndex reportPartitionOriginIndex;

	/**
	 * The delta of the {@link GeneralReportContentIndex} i.e. which files have been added, modified or removed.
	 */
	@DeltaSource(GeneralReportContentIndex.class)
	private KeyDelta reportContentDelta;

	/** Index for reports' parsed meta data */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ParsedReportMetadataIndex parsedReportMetadataIndex;

	/** Long term index holding all parsed import info data */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisImportInfoByFingerprintIndex externalAnalysisImportInfoByFingerprintIndex;

	/** The index that gives access to Simulink model info */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	/** Index holding the processing status of reports */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	/** Long term index holding all report archive data. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisReportArchiveIndex archiveIndex;

	/** See {@link #DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING}. */
	@StepParameter(DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING)
	private boolean disablePlausibilityCheckForPathMapping;

	/** Successfully parsed report paths by partition. Written in parallel, so access is synchronized on this map. */
	private final SetMap<String, String> successfullyParsedReportsByPartition = new SetMap<>();

	/** We need to know which reports have parser failures to not delete infos that were added by previous reports. */
	private final Map<String, Set<String>> reportsWithParserFailureByPartition = Collections.synchronizedMap(new HashMap<>());

	// Partitions of every report taken from the delta, recorded before parsing, so partitions
	// whose reports fail to parse still appear in the status.
	private final Set<String> partitionsWithUpdatedReports = Collections.synchronizedSet(new HashSet<>());

	// Formats of every report taken from the delta, listed as one "Formats: ..." message on the
	// status step.
	private final Set<EReportFormat> updatedReportFormats = Collections.synchronizedSet(EnumSet.noneOf(EReportFormat.class));

	// Partitions whose report content comes from the external-analysis-data connector; each is
	// marked as an upload partition in the status.
	private final Set<String> partitionsFromExternalStorage = Collections.synchronizedSet(new HashSet<>());

	@Override
	public void executeReportIntegration() throws StorageException, ExecutionException {
		// Only added or changed reports are parsed here; deleted keys of the same delta are
		// handled later in removeDeletedReports.
		List<String> changedPaths = reportContentDelta.getAddedOrChangedKeysAsStrings();

		// Snapshot of the partition-to-reports mapping taken before parsing, so that combining and
		// deletion both compare against the state before this run.
		SetMap<String, String> previousReportsByPartition = parsedReportMetadataIndex.getReportsByPartition();

		// One cache instance is shared by all parallel parse tasks.
		TokenElementIndexCache tokenElementIndexCache = new TokenElementIndexCache(tokenElementIndex,
				Collections.emptyList());
		// Any throwable from parsing, combining or deletion lands in the catch below. The precise
		// rethrow there compiles because the try body only throws StorageException and
		// ExecutionException as checked exceptions.
		try {
			// Needs to be mutable and effectively final for the parallel lambda. A single
			// successful parse makes the final step QUEUED; none makes it SKIPPED.
			AtomicBoolean hadSuccessfulParses = new AtomicBoolean(false);
			executeEachItemInParallel(changedPaths, reportPath -> {
				boolean parsedSuccessfully = processReportsForPaths(tokenElementIndexCache, reportPath);
				if (parsedSuccessfully) {
					hadSuccessfulParses.set(true);
				}
			});

			// Runs only after executeEachItemInParallel has returned, so the partial results are
			// read without further locking.
			parsedReportMetadataIndex.combineAndUpdateReportsByPartitionMapping(successfullyParsedReportsByPartition,
					previousReportsByPartition);

			// When removing these reports from the index, we need to make sure to also set the partition update status
			Set<String> partitionsWithUpdates = removeDeletedReports(previousReportsByPartition);
			// Marks both partitions with new successful parses and partitions where reports were
			// removed as updated at the scheduling commit.
			parsedReportMetadataIndex.setLastPartitionUpdate(partitionsWithUpdates, getSchedulingCommit());
			// A null error produces a successful step whose status depends on hadSuccessfulParses.
			reportStatus(null, partitionsWithUpdatedReports, updatedReportFormats, partitionsFromExternalStorage, getSchedulingCommit(), statusIndex, hadSuccessfulParses.get());
		} catch (Throwable t) {
			// Record a failed status so that processing reaches a definitive state, then rethrow.
			reportStatus(t, partitionsWithUpdatedReports, updatedReportFormats, partitionsFromExternalStorage, getSchedulingCommit(), statusIndex, true);
			// The failure status written before this passes true for hadSuccessfulParses. That
			// value has no effect, because a non-null error always yields FAILED in
			// createStepInfo.
			throw t;
		}
	}

	/**
	 * Parses the report at the given path and stores its import infos. Returns whether parsing succeeded.
	 */
	private boolean processReportsForPaths(TokenElementIndexCache tokenElementIndexCache, String reportPath) throws StorageException {
		// An empty result means parsing failed. The failure is already logged, recorded per
		// partition and reported in parseReportContent, so nothing is stored for this path.
		Optional<ParsedReport> parsedReport = parseReportContent(tokenElementIndexCache, reportPath);
		if (parsedReport.isPresent()) {
			// Empty metric schema changes are dropped during serialization, so the stored list can
			// be shorter than the parsed infos.
			List<SerializedExternalAnalysisImportInfo> serializedImportInfos = serializeImportInfos(parsedReport.get()
					.externalAnalysisImportInfos());
			// The same serialized list is passed to the metadata index, keyed by report path, and
			// to the fingerprint index.
			parsedReportMetadataIndex.setReportFingerprints(parsedReport.get()
					.reportPath(), serializedImportInfos);
			externalAnalysisImportInfoByFingerprintIndex.insertImportInfos(serializedImportInfos);
			// There is no problem with locking individually here, as we only read the partial results in the final
			// reduce step after all parallel tasks are complete
			synchronized (successfullyParsedReportsByPartition) {
				// Parallel tasks may add to the same partition, so the add is synchronized.
				// Readers only look after all tasks complete.
				successfullyParsedReportsByPartition.add(parsedReport.get()
						.partition(), parsedReport.get()
						.reportPath());
			}
		}
		// Reports whether this path was parsed, feeding the shared hadSuccessfulParses flag.
		return parsedReport.isPresent();
	}

	private static List<SerializedExternalAnalysisImportInfo> serializeImportInfos(
			ExternalAnalysisImportInfos externalAnalysisImportInfos) throws StorageException {
		// Only used to presize the result list; entries skipped below leave spare capacity.
		UnmodifiableList<ExternalAnalysisImportInfo<?>> importInfos = externalAnalysisImportInfos.getInfos();
		List<SerializedExternalAnalysisImportInfo> serializedImportInfos = new ArrayList<>(importInfos.size());
		for (ExternalAnalysisImportInfo<?> importInfo : externalAnalysisImportInfos) {
			// A metric schema change with no data carries nothing to import and is not serialized.
			if (importInfo instanceof ExternalAnalysisImportInfoMetricSchemaChange metricSchemaChange && metricSchemaChange.getData()
					.isEmpty()) {
				continue;
			}
			// With the toggle enabled, the description of a process step info is cleared on the
			// parsed object itself before it is serialized.
			if (EFeatureToggle.DISABLE_NONE_CODE_METRIC_DESCRIPTION.isEnabled() && importInfo instanceof ExternalAnalysisImportInfoProcessStepInfo processStepInfo) {
				processStepInfo.getData().setDescription("");
			}
			serializedImportInfos.add(ExternalAnalysisImportInfoFingerprint.serializeImportInfo(importInfo));
		}
		return serializedImportInfos;
	}

	private @org.jspecify.annotations.NonNull Optional<ParsedReport> parseReportContent(
			TokenElementIndexCache tokenElementIndexCache, String reportPath) throws StorageException {
		// Loads contents for a single-element path list and takes its only entry.
		ReportContent reportContent = reportContentIndex.getReportContents(List.of(reportPath)).getFirst();
		String partition = reportContent.getPartitionOrElse(DEFAULT_PARTITION);
		// These three shared sets are updated before parsing, so they include reports that later
		// fail.
		partitionsWithUpdatedReports.add(partition);
		updatedReportFormats.add(reportContent.format);
		if (isFromExternalStorage(reportContent)) {
			partitionsFromExternalStorage.add(partition);
		}
		try {
			// Only ReportParserException, RuntimeException and AssertionError are caught below.
			// Other throwables, including a StorageException, propagate to the parallel executor
			// and the caller.
			ExternalAnalysisImportInfos externalAnalysisImportInfos = parseReport(partition, reportPath, reportContent,
					tokenElementIndexCache, disablePlausibilityCheckForPathMapping);
			return Optional.of(new ParsedReport(partition, reportPath, externalAnalysisImportInfos));
		} catch (ReportParserException | RuntimeException | AssertionError e) {
			// The synchronized map makes computeIfAbsent atomic, and each inner set is
			// synchronized because several tasks can fail in the same partition. These failures
			// later make older infos of the report deletable.
			reportsWithParserFailureByPartition.computeIfAbsent(partition,
					s -> Collections.synchronizedSet(new HashSet<>())).add(reportPath);
			// we just log parsing failures and continue processing other report files, so that
			// one invalid file does not affect the others.
			reportStatus(e, partitionsWithUpdatedReports, updatedReportFormats, partitionsFromExternalStorage, getSchedulingCommit(), statusIndex, true);
			// The failure has already been written as a FAILED step for this commit before
			// logging.
			LOGGER.atError()
					.withThrowable(e)
					.log("Failed to parse report '{}'. Skipping this report.", reportPath);
			// Flags the report path as unparseable in the archive index for the scheduling commit.
			archiveIndex.tryMarkReportUnparseable(getSchedulingCommit(), reportPath);

			// Empty tells processReportsForPaths to skip storing anything for this path.
			return Optional.empty();
		}
	}

	private Set<String> removeDeletedReports(SetMap<String, String> previousReportsByPartition) throws StorageException {
		// Deletion behavior is looked up per partition from these origins.
		Map<String, ReportPartitionOrigin> allReportPartitionOrigins = reportPartitionOriginIndex.loadAllPartitionOrigins();

		Set<String> reportsToDelete = new HashSet<>();

		// Partitions with successful parses but no stored origin fall back to removing deleted
		// reports. Partitions that only had deletions or failures are not in this set, so nothing
		// is removed for them here.
		HashSet<String> unknownPartitions = CollectionUtils.differenceSet(successfullyParsedReportsByPartition.getKeys(),
				allReportPartitionOrigins.keySet());
		if (!unknownPartitions.isEmpty()) {
			reportsToDelete.addAll(logUnknownPartitionOriginsAndReturnDeletedReports(previousReportsByPartition, unknownPartitions));
		}

		// Every partition with a successful parse counts as updated, whether or not anything is
		// deleted from it.
		Set<String> partitionsWithUpdates = new HashSet<>(successfullyParsedReportsByPartition.getKeys());
		for (ReportPartitionOrigin partitionOrigin : allReportPartitionOrigins.values()) {
			String partitionName = partitionOrigin.partitionName();

			EReportDeletionBehavior reportDeletionBehavior = partitionOrigin.reportDeletionBehavior();
			// Each known origin is evaluated, including partitions untouched by this delta.
			Set<String> reportsToDeleteFromPartition = determineReportsToDeleteFromPartition(partitionName,
					previousReportsByPartition, reportDeletionBehavior);
			reportsToDelete.addAll(reportsToDeleteFromPartition);

			// Only track updates when something was deleted
			if (!reportsToDeleteFromPartition.isEmpty()) {
				partitionsWithUpdates.add(partitionName);
			}
		}

		// All collected paths from every partition are removed in one call.
		parsedReportMetadataIndex.removeReports(reportsToDelete);

		return partitionsWithUpdates;
	}

	private @org.jspecify.annotations.NonNull Set<String> determineReportsToDeleteFromPartition(
			String partitionName, SetMap<String, String> previousReportsByPartition,
			EReportDeletionBehavior reportDeletionBehavior) {
		// The switch has no default branch, so each deletion behavior needs its own case.
		return switch (reportDeletionBehavior) {
            case REMOVE_ALL_DELETED_REPORTS -> determineAllReportsDeletedInCommit(partitionName, previousReportsByPartition);
            // Partitions without any successful parse in this run keep all their reports, even if
            // some were deleted.
            case IGNORE_REPORT_DELETION_IN_PARTITION_WITHOUT_ADDITIONS_OR_CHANGES -> {
                if (!successfullyParsedReportsByPartition.containsCollection(partitionName)) {
                    yield Collections.emptySet();
                }
                // Previous reports of the partition that were not added or changed in this commit are treated as
                // deleted, as are reports of the partition that failed to parse.
                Set<String> previousReportsInPartition = new HashSet<>(previousReportsByPartition.getCollectionOrEmpty(partitionName));
                Set<String> reportsWithParserFailuresInPartition = reportsWithParserFailureByPartition.getOrDefault(partitionName, Collections.emptySet());
                // The list of changed keys is copied into a HashSet, so removeAll's membership
                // checks on it are hash lookups rather than list scans.
                previousReportsInPartition.removeAll(new HashSet<>(reportContentDelta.getAddedOrChangedKeysAsStrings()));
                previousReportsInPartition.addAll(reportsWithParserFailuresInPartition);
                yield previousReportsInPartition;
            }
        };
	}

	// Logs all unknown partitions once, then applies the remove-all-deleted-reports rule to each
	// of them.
	private Set<String> logUnknownPartitionOriginsAndReturnDeletedReports(
			SetMap<String, String> previousReportsByPartition, HashSet<String> unknownPartitions) {
		Set<String> reportsToDelete = new HashSet<>();
		LOGGER.error("Found no partition origin for partitions '{}'. Assuming that we should remove deleted reports.",
				String.join(",", unknownPartitions));
		for (String partitionName : unknownPartitions) {
			reportsToDelete.addAll(determineAllReportsDeletedInCommit(partitionName, previousReportsByPartition));
		}
		return reportsToDelete;
	}

	// Example: previous {a,b,c}, deleted keys {b,x}, failures {c,d} gives {b} union {c} = {b,c}.
	// Failed reports without previous infos, like d, are not included, unlike the other deletion
	// branch.
	private Set<String> determineAllReportsDeletedInCommit(String partitionName,
			SetMap<String, String> previousReportsByPartition) {
		Set<String> previousReportsInPartition = previousReportsByPartition.getCollectionOrEmpty(partitionName);
		HashSet<String> deletedReportsForPartition = CollectionUtils.intersectionSet(previousReportsInPartition, reportContentDelta.getDeletedKeysAsStrings());
		Set<String> reportsWithParserFailuresInPartition = reportsWithParserFailureByPartition.getOrDefault(partitionName, Collections.emptySet());
		HashSet<String> oldReportsInPartitionToDeleteForParserFailures = CollectionUtils.intersectionSet(previousReportsInPartition, reportsWithParserFailuresInPartition);
		return CollectionUtils.unionSet(deletedReportsForPartition, oldReportsInPartitionToDeleteForParserFailures);
	}

	/**
	 * Returns whether the given report content comes from external storage
	 */
	static boolean isFromExternalStorage(ReportContent reportContent) {
		// Calling equals on the literal makes a null connectorId return false.
		return "external-analysis-data".equals(reportContent.connectorId);
	}

	/**
	 * Adds a processing step to the status: failed if an error is given, otherwise queued or skipped depending on
	 * whether any report was parsed successfully.
	 */
	static void reportStatus(Throwable error, Set<String> partitions, Set<EReportFormat> formats, Set<String> externalStoragePartitions, CommitDescriptor commit, ExternalAnalysisStatusIndex statusIndex, boolean hadSuccessfulParses) throws StorageException {
		// The status for a commit is read, modified and written back. Running that under the index
		// lock serializes concurrent calls from parallel parse failures and the final report.
		statusIndex.runWithLock(lockedIndex ->
				reportStatus(lockedIndex, error, partitions, formats, externalStoragePartitions, commit, hadSuccessfulParses)
		);
	}

	private static void reportStatus(ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndex, Throwable error, Set<String> partitions, Set<EReportFormat> formats, Set<String> externalStoragePartitions, CommitDescriptor commit, boolean hadSuccessfulParses) throws StorageException {
		ExternalAnalysisStatusInfo oldStatus = lockedIndex.getStatus(commit);
		// Copies the existing status of the commit, or builds a new one flagged by whether any
		// partition came from external storage.
		ExternalAnalysisStatusInfo status = ExternalAnalysisStatusInfo.copy(oldStatus, () -> new ExternalAnalysisStatusInfo(commit, !externalStoragePartitions.isEmpty(), 0, true));
		// Iterating a Collections.synchronizedSet requires holding its lock, since parallel tasks
		// may still be adding partitions.
		synchronized (partitions) {
			status.addPartitions(partitions);
		}
		externalStoragePartitions.forEach(status::markPartitionAsUpload);
		// For example, hadSuccessfulParses false and no error gives a successful SKIPPED step; any
		// error gives FAILED.
		ExternalAnalysisProcessingStepInfo step = createStepInfo(getNextStatus(hadSuccessfulParses), error);
		// StringUtils.concat iterates the synchronized format set, so its lock is held for the
		// same reason as above.
		synchronized (formats) {
			step.addMessage("Formats: " + StringUtils.concat(formats, ", "));
		}
		status.addProcessingStep(step);
		// The old status read under the same lock is passed along with the new one.
		lockedIndex.updateStatusWithKnownOldStatus(oldStatus, status);
	}

	private static @org.jspecify.annotations.NonNull EExternalAnalysisProcessingStatus getNextStatus(boolean hadSuccessfulParses) {
		// A single successful parse in the run is enough for QUEUED.
		if (hadSuccessfulParses) {
			return EExternalAnalysisProcessingStatus.QUEUED;
		}
		return EExternalAnalysisProcessingStatus.SKIPPED;
	}

	private ExternalAnalysisImportInfos parseReport(String partition, String reportPath, ReportContent reportContent,
			TokenElementIndexCache tokenElementIndexCache, boolean disablePlausibilityCheckForPathMapping)
			throws ReportParserException {
		// A parser is created for each report, configured with the shared cache and the
		// plausibility check setting.
		IReportParser parser = createAndInitParser(reportContent, tokenElementIndexCache,
				disablePlausibilityCheckForPathMapping);
		parser.parse(reportContent, reportPath);
		ExternalAnalysisImportInfos externalAnalysisImportInfos = parser.getInfos();
		// Line coverage derived from testwise infos is appended to the same info collection the
		// parser produced.
		extractLineCoverageFromTestWiseCoverage(externalAnalysisImportInfos)
				.forEach(externalAnalysisImportInfos::addInfo);
		// Runs after coverage extraction and before partition assignment, so it sees the parser's
		// findings infos.
		correctSimulinkLocations(externalAnalysisImportInfos);

		// Partition is set last, so derived line coverage infos and findings infos newly created
		// by relocation also receive it.
		for (ExternalAnalysisImportInfo<?> info : externalAnalysisImportInfos.getInfos()) {
			info.setPartition(partition);
		}
		return externalAnalysisImportInfos;
	}

	/** Returns the line coverage derived from the testwise coverage of the parser's infos, one info per file. */
	public static List<ExternalAnalysisImportInfoLineCoverage> extractLineCoverageFromTestWiseCoverage(
			ExternalAnalysisImportInfos importInfosFromParser) {
		// All testwise infos append into one shared map, so each map key yields exactly one line
		// coverage info.
		List<ExternalAnalysisImportInfoLineCoverage> lineCoverageInfos = new ArrayList<>();
		Map<String, LineCoverageInfo> mergedLineCoverageByUniformPath = new HashMap<>();
		for (ExternalAnalysisImportInfoMultiFileRangeCoverage testwiseInfo : importInfosFromParser
				.filterByType(ExternalAnalysisImportInfoMultiFileRangeCoverage.class)) {
			testwiseInfo.appendLineCoverageTo(mergedLineCoverageByUniformPath);
		}
		mergedLineCoverageByUniformPath.forEach(
				(originalPath, lineCoverage) -> lineCoverageInfos.add(new ExternalAnalysisImportInfoLineCoverage(
						originalPath, lineCoverage)));
		return lineCoverageInfos;
	}

	private void correctSimulinkLocations(ExternalAnalysisImportInfos externalAnalysisImportInfos) {
		// Identity-based, so relocateFindings removes exactly these finding objects, independent
		// of DetachedFinding equality.
		Set<DetachedFinding> findingsToRelocate = new IdentityHashSet<>();

		List<ExternalAnalysisImportInfoFindings> findingInfos = externalAnalysisImportInfos.filterByType(ExternalAnalysisImportInfoFindings.class);
		for (ExternalAnalysisImportInfoFindings findings : findingInfos) {
			for (DetachedFinding finding : findings.getData()) {
				ElementLocation findingLocation = finding.getLocation();
				// Only findings in Simulink model paths whose location is a qualified name
				// location are corrected.
				if (SimulinkUtils.isSimulinkModelPath(findingLocation.getUniformPath())
						&& findingLocation instanceof QualifiedNameLocation) {
					finding.setLocation(SimulinkFindingLocationAdjuster
							.correctSimulinkLocation((QualifiedNameLocation) findingLocation, simulinkModelInfoIndex));

					// A corrected location may point to another file than the info holding the
					// finding, which requires moving it.
					if (!findings.getUniformPath().equals(finding.getLocation().getUniformPath())) {
						findingsToRelocate.add(finding);
					}
				}
			}
		}

		relocateFindings(findingsToRelocate, externalAnalysisImportInfos);
	}

	private static void relocateFindings(Set<DetachedFinding> findingsToRelocate, ExternalAnalysisImportInfos externalAnalysisImportInfos) {
		// Without relocated findings, the infos are left untouched.
		if (findingsToRelocate.isEmpty()) {
			return;
		}

		List<ExternalAnalysisImportInfoFindings> findingInfos = externalAnalysisImportInfos.filterByType(ExternalAnalysisImportInfoFindings.class);

		for (ExternalAnalysisImportInfoFindings findings : findingInfos) {
			// Removes every relocated finding from whichever info holds it before reinserting it
			// by its new path.
			findings.retainMatching(finding -> !findingsToRelocate.contains(finding));
		}

		// Collectors.toMap throws IllegalStateException if two findings infos share a uniform
		// path.
		Map<String, ExternalAnalysisImportInfoFindings> pathToFindings = findingInfos.stream()
			.collect(Collectors.toMap(ExternalAnalysisImportInfo::getUniformPath, Function.identity()));

		for (DetachedFinding finding : findingsToRelocate) {
			String uniformPath = finding.getLocation().getUniformPath();
			ExternalAnalysisImportInfoFindings info = pathToFindings.get(uniformPath);
			// When no findings info exists for the new path, an empty one is created and
			// registered both in the infos and in the lookup map for later findings.
			if (info == null) {
				info = new ExternalAnalysisImportInfoFindings(uniformPath, Collections.emptyList());
				externalAnalysisImportInfos.addInfo(info);
				pathToFindings.put(uniformPath, info);
			}
			info.addFinding(finding);
		}
	}

	// Example: (QUEUED, null) gives a successful QUEUED step; any non-null error gives an
	// unsuccessful FAILED step with a "Fatal: " message.
	public static ExternalAnalysisProcessingStepInfo createStepInfo(EExternalAnalysisProcessingStatus successStatus, @Nullable Throwable error) {
		boolean processingSuccess = error == null;
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(getStatus(successStatus, processingSuccess), processingSuccess);
		if (error != null) {
			step.addMessage("Fatal: " + error.getMessage());
		}
		return step;
	}

	// The given success status is used only when there was no error.
	private static EExternalAnalysisProcessingStatus getStatus(EExternalAnalysisProcessingStatus successStatus, boolean processingSuccess) {
		if (processingSuccess) {
			return successStatus;
		}
		return EExternalAnalysisProcessingStatus.FAILED;
	}

	// Carries the partition, report path and parsed infos from parseReportContent to
	// processReportsForPaths.
	private record ParsedReport(String partition, String reportPath,
	                            ExternalAnalysisImportInfos externalAnalysisImportInfos) {
	}

}
