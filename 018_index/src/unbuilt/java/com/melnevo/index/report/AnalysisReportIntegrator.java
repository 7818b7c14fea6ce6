/*
 * Turns added or changed report contents into parsed import infos, removes reports that the
 * deletion rules say to remove, and records a processing status. executeReportIntegration drives
 * the run: it hands each changed path to processReportsForPaths in its own batch, then calls
 * removeDeletedReports, then writes a status step. Parsing goes through parseReportContents and
 * parseReport, which convert test-wise coverage, stamp the upload time, correct Simulink locations
 * and tag each info with its partition. The batches fill three synchronized sets (updated
 * partitions, all partitions, all formats). Deletion and status reporting read those sets, so they
 * must run only after every batch has finished.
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
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoMultiFileRangeCoverage;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.resource.GeneralReportContentIndex;
import com.melnevo.index.resource.ReportContentIndexBase;
import com.melnevo.index.resource.ReportPartitionOriginIndex;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Parses all reports in the report content delta and stores them in the parsed report index.
 */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class AnalysisReportIntegrator extends AnalysisReportIntegratorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	// Partition name used for any report content that carries no partition of its own, both when
	// tagging infos and when collecting partitions for the status.
	public static final String DEFAULT_PARTITION = "external-data-imported-from-repository";

	/** See {@link AnalysisReportIntegrator#disablePlausibilityCheckForPathMapping} */
	public static final String DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING = "disable-plausibility-check";

	/** Index containing reports to be loaded. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private GeneralReportContentIndex reportContentIndex;

	/** Index containing the origins of the report partitions. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ReportPartitionOriginIndex reportPartitionOriginIndex;

	/** Delta of the report content index. */
	@DeltaSource(GeneralReportContentIndex.class)
	private KeyDelta reportContentDelta;

	/** Index containing reports that have already been parsed and stored. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ParsedReportIndex parsedReportIndex;

	/** Index containing infos about the simulink models */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	// Written only through reportStatus, which does a locked read-modify-write of the status for
	// the scheduling commit.
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisStatusIndex statusIndex;

	/**
	 * Disables the plausibility checks inside the path mapping logic done for <b>every</b> path of the uploaded reports.
	 *
	 * This option is <b>dangerous</b>, as files may be assigned to projects even when the files could not exist
	 * there. Therefore, this option must be used with care.
	 */
	@StepParameter(DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING)
	private boolean disablePlausibilityCheckForPathMapping;

	// Holds the partitions of reports that parsed successfully, since parseReport adds the
	// partition only after the parser returns. removeDeletedReports reads it to decide which
	// partitions count as updated.
	private final Set<String> updatedPartitions = Collections.synchronizedSet(new HashSet<>());
	// Holds the partitions of every fetched content, including reports that later fail to parse,
	// so the status lists every partition touched in this run.
	private final Set<String> allReportPartitions = Collections.synchronizedSet(new HashSet<>());
	private final Set<EReportFormat> allReportFormats = Collections.synchronizedSet(EnumSet.noneOf(EReportFormat.class));

	@Override
	public void executeReportIntegration() throws StorageException, ExecutionException {
		// The supplier method references mean the key lists are only built when trace logging is
		// enabled.
		LOGGER.trace("Report Content Delta added/changed: {}", reportContentDelta::getAddedOrChangedKeysAsStrings);
		LOGGER.trace("Report Content Delta deleted: {}", reportContentDelta::getDeletedKeysAsStrings);

		List<String> changedPaths = reportContentDelta.getAddedOrChangedKeysAsStrings();
		// A single cache is built once and shared by all batches of this run.
		TokenElementIndexCache tokenElementIndexCache = new TokenElementIndexCache(tokenElementIndex,
				Collections.emptyList());

		try {
			ConcurrentHashMap<String, Object> parsedReportNames = new ConcurrentHashMap<>();

			// Each batch contains a single report path
			executeInParallelBatches(changedPaths,
					uniformPaths -> processReportsForPaths(tokenElementIndexCache, uniformPaths, parsedReportNames), 1
			);

			// Must run after all batches, because the deletion rules depend on updatedPartitions
			// being complete.
			removeDeletedReports();

			// A null throwable yields a QUEUED step that lists all partitions and formats seen.
			reportStatus(null, allReportPartitions, allReportFormats, getSchedulingCommit(), statusIndex);
		} catch (Throwable t) {
			// Any failure, including one from deletion, adds a FAILED step before the throwable is
			// rethrown. The rethrow compiles because the try block can only throw the declared
			// checked exceptions or unchecked ones.
			reportStatus(t, allReportPartitions, allReportFormats, getSchedulingCommit(), statusIndex);
			throw t;
		}
	}

	private void processReportsForPaths(TokenElementIndexCache tokenElementIndexCache, List<String> changedPaths,
			ConcurrentHashMap<String, Object> parsedReportNames) throws StorageException {
		PairList<String, ParsedReportIndex.ParsedReport> parsedReports = parseReportContents(tokenElementIndexCache, changedPaths);

		// Batches whose reports all failed to parse skip the index write entirely.
		if (!parsedReports.isEmpty()) {
			parsedReportIndex.setReports(parsedReports);
			// putIfAbsent keeps the first marker for a path, so a path stored more than once is
			// recorded only once.
			parsedReports.forEach((uniformPath, report) -> parsedReportNames.putIfAbsent(uniformPath, new Object()));
		}
	}

	@NonNull
	private PairList<String, ParsedReportIndex.ParsedReport> parseReportContents(TokenElementIndexCache tokenElementIndexCache,
			List<String> changedPaths) throws StorageException {
		// fetching all contents at once is more efficient compared to having parseReport fetch the individual contents
		List<ReportContentIndexBase.ReportContent> contents = reportContentIndex.getReportContents(changedPaths);

		// Partitions and formats are collected before parsing, so a report that fails to parse
		// still shows up in the status.
		for (ReportContentIndexBase.ReportContent content : contents) {
			allReportPartitions.add(content.getPartitionOrElse(DEFAULT_PARTITION));
			allReportFormats.add(content.format);
		}

		PairList<String, ParsedReportIndex.ParsedReport> parsedReports = new PairList<>();
		// Contents are paired with paths by position, so this relies on getReportContents
		// returning one entry per requested path in the same order.
		for (int i = 0; i < changedPaths.size(); ++i) {
			String reportPath = changedPaths.get(i);
			ReportContentIndexBase.ReportContent reportContent = contents.get(i);
			try {
				Optional<ExternalAnalysisImportInfos> optionalImportInfos = parseReport(reportPath, reportContent,
						tokenElementIndexCache, disablePlausibilityCheckForPathMapping
				);
				optionalImportInfos.ifPresent(importInfos -> parsedReports.add(reportPath,
						new ParsedReportIndex.ParsedReport(importInfos, reportContent.connectorId)));

			} catch (ReportParserException e) {
				// A parse failure adds a FAILED status step right away and skips only this report.
				// The loop continues, and the failed path is not added to parsedReports.
				reportStatus(e, allReportPartitions, allReportFormats, getSchedulingCommit(), statusIndex);
				LOGGER.atError().withThrowable(e).log("Failed to parse report '{}'. Skipping this report.", reportPath);
			}
		}
		return parsedReports;
	}

	private void removeDeletedReports() throws StorageException {
		Map<String, ReportPartitionOriginIndex.ReportPartitionOrigin> allReportPartitionOrigins = reportPartitionOriginIndex.loadAllPartitionOrigins();

		// Every key deleted in the delta starts as a deletion candidate. Partition handling below
		// may add stale reports to this set or protect some of them.
		Set<String> reportsToDelete = new HashSet<>(reportContentDelta.getDeletedKeysAsStrings());
		Set<String> reportsToPreserve = new HashSet<>();

		Collection<ReportPartitionOriginIndex.ReportPartitionOrigin> origins = allReportPartitionOrigins.values();
		LOGGER.debug("Collecting deleted reports of partition origins: {}", () -> origins);

		// These partitions were updated but have no origin entry, so the loop below never visits
		// them. Their deleted reports stay in the candidate set, which matches what the log
		// message says.
		HashSet<String> unknownPartitions = CollectionUtils.differenceSet(updatedPartitions,
				allReportPartitionOrigins.keySet());
		if (!unknownPartitions.isEmpty()) {
			LOGGER.error("Found no partition origin for partitions '{}'. Assuming that we should remove deleted reports.",
					String.join(",", unknownPartitions));
		}

		Set<String> addedOrChangedReportPaths = new HashSet<>(reportContentDelta.getAddedOrChangedKeysAsStrings());

		for (ReportPartitionOriginIndex.ReportPartitionOrigin partitionOrigin : origins) {
			String partitionName = partitionOrigin.partitionName();

			switch (partitionOrigin.reportDeletionBehavior()) {
			// Nothing to add here, because the delta's deleted keys already cover this partition.
			case REMOVE_ALL_DELETED_REPORTS:
				// the deleted reports of this partition are already marked for deletion
				continue;

			case IGNORE_REPORT_DELETION_IN_PARTITION_WITHOUT_ADDITIONS_OR_CHANGES:
				handleIgnoreDeletionPartition(partitionName, reportsToDelete, reportsToPreserve, addedOrChangedReportPaths
				);
				break;

			default:
				// Any behavior other than the two handled above aborts deletion.
				// executeReportIntegration then records this as a failure.
				throw new IllegalArgumentException(
						"Unsupported deletion behavior in partition origin '%s'.".formatted(partitionOrigin));
			}
		}

		// Preservation wins over deletion. For example, if report a of a non-updated partition
		// appears in the delta's deletions, it ends up in both sets and is therefore kept.
		reportsToDelete.removeAll(reportsToPreserve);
		LOGGER.debug("Reports to delete: {} (preserved: {})", reportsToDelete.size(), reportsToPreserve.size());
		parsedReportIndex.removeReports(new ArrayList<>(reportsToDelete));
	}

	/**
	 * Handles a partition with {@link
	 * EReportDeletionBehavior#IGNORE_REPORT_DELETION_IN_PARTITION_WITHOUT_ADDITIONS_OR_CHANGES} behavior.
	 *
	 * <p>If the partition was updated (has newly uploaded/modified reports), stale reports (not uploaded in this batch)
	 * are marked for deletion. If the
	 * partition was not updated, all its reports should be preserved.</p>
	 */
	private void handleIgnoreDeletionPartition(String partitionName, Set<String> reportsToDelete,
			Set<String> reportsToPreserve, Set<String> addedOrChangedReportPaths) throws StorageException {
		// A partition unknown to the parsed report index is treated as empty, so it contributes
		// nothing to either set.
		Set<String> allReportsInPartition = parsedReportIndex.getAllReportsForPartition(partitionName)
				.orElseGet(Collections::emptySet);

		if (updatedPartitions.contains(partitionName)) {
			// Partition was updated: reports not re-uploaded are stale and should be deleted
			Set<String> staleReports = new HashSet<>(allReportsInPartition);
			// Example: the partition holds a and b, and only b was uploaded this run. Then a is
			// stale and marked for deletion, while b stays.
			staleReports.removeIf(addedOrChangedReportPaths::contains);
			reportsToDelete.addAll(staleReports);

			LOGGER.trace("Partition '{}' was updated, adding {} stale reports for deletion", partitionName,
					staleReports.size());
		} else {
			// Partition was not updated: preserve all existing reports
			reportsToPreserve.addAll(allReportsInPartition);

			LOGGER.trace("Partition '{}' was not updated, preserving {} reports", partitionName,
					allReportsInPartition.size());
		}
	}

	static void reportStatus(Throwable t, Set<String> allReportPartitions, Set<EReportFormat> allReportFormats,
			CommitDescriptor schedulingCommit, ExternalAnalysisStatusIndex statusIndex) throws StorageException {
		// The status update runs inside runWithLock, so concurrent callers cannot interleave their
		// read and write of the same commit's status.
		statusIndex.runWithLock(lockedIndex -> reportStatus(lockedIndex, t, allReportPartitions, allReportFormats,
				schedulingCommit));
	}

	private static void reportStatus(ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndex, Throwable t,
			Set<String> allReportPartitions, Set<EReportFormat> allReportFormats, CommitDescriptor schedulingCommit)
			throws StorageException {
		ExternalAnalysisStatusInfo oldStatus = lockedIndex.getStatus(schedulingCommit);
		// Works on a copy of the existing status. If no status exists, it starts from a fresh one
		// for the scheduling commit.
		ExternalAnalysisStatusInfo status = ExternalAnalysisStatusInfo.copy(oldStatus,
				() -> new ExternalAnalysisStatusInfo(schedulingCommit, false, 0, false));
		// Iterating a Collections.synchronizedSet requires holding its monitor, because batches
		// may still be adding to it.
		synchronized (allReportPartitions) {
			status.addPartitions(allReportPartitions);
		}
		ExternalAnalysisProcessingStepInfo step = createStepInfo(EExternalAnalysisProcessingStatus.QUEUED, t);
		synchronized (allReportFormats) {
			step.addMessage("Formats: " + StringUtils.concat(allReportFormats, ", "));
		}
		status.addProcessingStep(step);

		// Both the old and the new status are passed to the locked index.
		lockedIndex.updateStatusWithKnownOldStatus(oldStatus, status);
	}

	/**
	 * Takes a report and creates the resulting ExternalAnalysisImportInfos to be placed into the import infos index.
	 */
	private Optional<ExternalAnalysisImportInfos> parseReport(String reportPath, ReportContentIndexBase.ReportContent reportContent,
			TokenElementIndexCache tokenElementIndexCache, boolean disablePlausibilityCheckForPathMapping)
			throws ReportParserException {
		IReportParser parser = createAndInitParser(reportContent, tokenElementIndexCache,
				disablePlausibilityCheckForPathMapping);

		parser.parse(reportContent, reportPath);
		ExternalAnalysisImportInfos importInfosFromParser = parser.getInfos();

		// re-homogenizes the type info
		ExternalAnalysisImportInfos processedImportInfos = new ExternalAnalysisImportInfos();
		importInfosFromParser.getInfos().forEach(processedImportInfos::addInfo);

		// Runs before the timestamp loop below, so line coverage converted from test-wise data
		// gets stamped too. The original multi-file infos were already copied into
		// processedImportInfos and stay there.
		convertTestWiseToLineCoverage(importInfosFromParser, processedImportInfos);
		for (ExternalAnalysisImportInfoLineCoverage info : processedImportInfos
				.filterByType(ExternalAnalysisImportInfoLineCoverage.class)) {
			// Every line coverage info gets the scheduling commit's timestamp as its upload time,
			// replacing whatever the parser set.
			info.getData().setUploadCommitTimestamp(getSchedulingCommit().getTimestamp());
		}

		// Runs before partition tagging, so findings infos newly created by relocation receive the
		// partition as well.
		correctSimulinkLocations(processedImportInfos);

		String partition = reportContent.getPartitionOrElse(DEFAULT_PARTITION);
		// Recorded only after the parser succeeds. A report that throws never marks its partition
		// as updated.
		updatedPartitions.add(partition);
		for (ExternalAnalysisImportInfo<?> info : processedImportInfos.getInfos()) {
			info.setPartition(partition);
		}

		return Optional.of(processedImportInfos);
	}

	private static void convertTestWiseToLineCoverage(ExternalAnalysisImportInfos importInfosFromParser,
			ExternalAnalysisImportInfos processedImportInfos) {
		Map<String, LineCoverageInfo> aggregatedLineCoverageByOriginalPath = new HashMap<>();
		// Each test-wise info merges its coverage into the shared per-path map. Files covered by
		// several infos therefore end up as one aggregated line coverage info per original path.
		for (ExternalAnalysisImportInfoMultiFileRangeCoverage testwiseInfo : importInfosFromParser
				.filterByType(ExternalAnalysisImportInfoMultiFileRangeCoverage.class)) {
			testwiseInfo.appendLineCoverageTo(aggregatedLineCoverageByOriginalPath);
		}
		aggregatedLineCoverageByOriginalPath
				.forEach((originalPath, lineCoverage) -> processedImportInfos.addInfo(
						new ExternalAnalysisImportInfoLineCoverage(originalPath, lineCoverage)));
	}

	private void correctSimulinkLocations(ExternalAnalysisImportInfos externalAnalysisImportInfos) {
		// Membership is by reference, not equals, so two equal but distinct findings are tracked
		// and removed independently.
		Set<DetachedFinding> findingsToRelocate = new IdentityHashSet<>();
		List<ExternalAnalysisImportInfoFindings> findingInfos = externalAnalysisImportInfos
				.filterByType(ExternalAnalysisImportInfoFindings.class);

		for (ExternalAnalysisImportInfoFindings findings : findingInfos) {
			for (DetachedFinding finding : findings.getData()) {
				ElementLocation findingLocation = finding.getLocation();
				// Only findings on Simulink model paths with a qualified-name location are
				// corrected. All other findings keep their location as is.
				if (SimulinkUtils.isSimulinkModelPath(findingLocation.getUniformPath())
						&& findingLocation instanceof QualifiedNameLocation qualifiedNameLocation) {
					finding.setLocation(SimulinkFindingLocationAdjuster.correctSimulinkLocation(qualifiedNameLocation,
							simulinkModelInfoIndex));
					// A finding needs relocating only when its corrected path differs from the
					// path of the info that holds it.
					if (!findings.getUniformPath().equals(finding.getLocation().getUniformPath())) {
						findingsToRelocate.add(finding);
					}
				}
			}
		}

		relocateFindings(findingsToRelocate, externalAnalysisImportInfos);
	}

	/**
	 * Moves the {@code findingsToRelocate} to the findings info of their current uniform path, creating that info if
	 * it does not exist yet.
	 */
	private static void relocateFindings(Set<DetachedFinding> findingsToRelocate,
			ExternalAnalysisImportInfos externalAnalysisImportInfos) {
		if (findingsToRelocate.isEmpty()) {
			return;
		}

		List<ExternalAnalysisImportInfoFindings> findingInfos = externalAnalysisImportInfos
				.filterByType(ExternalAnalysisImportInfoFindings.class);
		for (ExternalAnalysisImportInfoFindings findings : findingInfos) {
			// Relocated findings are removed from every info before being re-added under their new
			// path, so none appears twice.
			findings.retainMatching(finding -> !findingsToRelocate.contains(finding));
		}

		// This assumes at most one findings info per uniform path. Collectors.toMap throws
		// IllegalStateException on duplicate keys.
		Map<String, ExternalAnalysisImportInfoFindings> pathToFindings = findingInfos.stream()
				.collect(Collectors.toMap(ExternalAnalysisImportInfoFindings::getUniformPath, Function.identity()));

		for (DetachedFinding finding : findingsToRelocate) {
			String uniformPath = finding.getLocation().getUniformPath();
			ExternalAnalysisImportInfoFindings info = pathToFindings.get(uniformPath);
			// If no info exists for the target path, one is created, added to the container and
			// cached in the map. Later findings for the same path then reuse it.
			if (info == null) {
				info = new ExternalAnalysisImportInfoFindings(uniformPath, Collections.emptyList());
				externalAnalysisImportInfos.addInfo(info);
				pathToFindings.put(uniformPath, info);
			}
			info.addFinding(finding);
		}
	}

	/**
	 * Creates a processing step with the given status if there is no error, otherwise a failed step with the error
	 * message.
	 */
	public static ExternalAnalysisProcessingStepInfo createStepInfo(EExternalAnalysisProcessingStatus successStatus,
			@Nullable Throwable t) {
		// A null throwable means success, in which case the caller's status is used.
		boolean processingSuccess = t == null;
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(
				getStatus(successStatus, processingSuccess), processingSuccess);
		if (t != null) {
			// The message comes from getMessage, so a throwable without a message produces the
			// text "Fatal: null".
			step.addMessage("Fatal: " + t.getMessage());
		}
		return step;
	}

	private static EExternalAnalysisProcessingStatus getStatus(EExternalAnalysisProcessingStatus successStatus,
			boolean processingSuccess) {
		if (processingSuccess) {
			return successStatus;
		} else {
			// On failure the status is always FAILED, whatever success status the caller passed
			// in.
			return EExternalAnalysisProcessingStatus.FAILED;
		}
	}
}
