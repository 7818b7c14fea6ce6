/*
 * Partitions touched by the metadata delta are each compared path by path against the fingerprint
 * sets stored on the previous run. Only paths whose set differs get their results rebuilt through
 * one shared ImportInfoResultCreator. The value index and the fingerprint index are written
 * together per partition, and one processing commit per partition is stored in a single call at
 * the end.
 */
package com.melnevo.index.report;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisProcessingCommitIndex;
import com.melnevo.index.external.ExternalAnalysisValueIndex;
import com.melnevo.index.external.input.ImportInfoResultCreator;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResults;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.report.ParsedReportMetadataIndex.ReportFingerprint;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementLineInfoIndex;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Persists the data of the parsed reports of each updated partition as the external analysis results of its files:
 * the results of files whose import infos changed are recreated from the parsed infos, those of files no longer in any
 * report are removed. The processed partitions are handed to the external analysis results processor as processing
 * commits of the scheduling commit.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class AnalysisReportPersister extends ChangeProcessorAnalysisStep {

	/**
	 * Also handed to the result creator as its info message sink.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The user recorded for results persisted from reports. */
	private static final String REPORT_USER = "report-integration";

	/**
	 * Keys changed in the parsed report metadata; they alone decide which partitions are
	 * processed.
	 */
	@DeltaSource(ParsedReportMetadataIndex.class)
	private KeyDelta metadataDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ParsedReportMetadataIndex parsedReportMetadataIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAnalysisImportInfoByFingerprintIndex importInfoByFingerprintIndex;

	/**
	 * Holds, per partition and path, the fingerprint set last persisted, which lets unchanged
	 * files be skipped.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisImportInfoFingerprintsForPathIndex fingerprintsForPathIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisValueIndex externalAnalysisValueIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisProcessingCommitIndex processingCommitIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TokenElementLineInfoIndex tokenElementLineInfoIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	@Override
	public void execute() throws StorageException {
		// A sorted set, so partitions named by several keys are processed once and in a stable
		// order.
		Set<String> partitions = new TreeSet<>();
		List<String> changedKeys = new ArrayList<>(metadataDelta.getAddedOrChangedKeysAsStrings());
		// Deleted keys count too, so a partition whose last report vanished is processed and all
		// its paths removed.
		changedKeys.addAll(metadataDelta.getDeletedKeysAsStrings());
		for (String key : changedKeys) {
			// Keys that do not name a partition yield an empty Optional and are ignored.
			ParsedReportMetadataIndex.getPartitionOfUpdateKey(key).ifPresent(partitions::add);
		}
		// With no partition, not even an empty list of processing commits is written.
		if (partitions.isEmpty()) {
			return;
		}

		SetMap<String, String> reportsByPartition = parsedReportMetadataIndex.getReportsByPartition();
		ImportInfoResultCreator resultCreator = new ImportInfoResultCreator(basicTokenElementIndex,
				tokenElementLineInfoIndex, simulinkModelInfoIndex, LOGGER::info);
		List<ExternalAnalysisCommitInfo> processingCommits = new ArrayList<>();
		for (String partition : partitions) {
			processingCommits.add(persistPartition(partition,
					parsedReportMetadataIndex.getReportFingerprints(reportsByPartition.getCollectionOrEmpty(partition)),
					resultCreator));
		}
		processingCommitIndex.setProcessingCommits(processingCommits);
	}

	/** Persists the results of the partition from its current reports and returns the partition's processing commit. */
	private ExternalAnalysisCommitInfo persistPartition(String partition, List<ReportFingerprint> reportFingerprints,
			ImportInfoResultCreator resultCreator) throws StorageException {
		Map<String, HashSet<String>> currentFingerprints = new HashMap<>();
		for (ReportFingerprint fingerprint : reportFingerprints) {
			// Fingerprints belonging to other partitions are ignored.
			if (partition.equals(fingerprint.partition())) {
				// A path covered by several reports collects all their fingerprints in one set.
				currentFingerprints.computeIfAbsent(fingerprint.uniformPath(), path -> new HashSet<>())
						.add(fingerprint.fingerprint());
			}
		}

		PairList<String, HashSet<String>> previousFingerprints = fingerprintsForPathIndex
				.getUniformPathsAndEntries(partition);
		Map<String, HashSet<String>> previous = new HashMap<>();
		previousFingerprints.forEach(previous::put);

		PairList<String, ExternalAnalysisResults> changedResults = new PairList<>();
		PairList<String, HashSet<String>> changedFingerprints = new PairList<>();
		Set<EExternalAnalysisResultType> types = EnumSet.noneOf(EExternalAnalysisResultType.class);
		for (Map.Entry<String, HashSet<String>> entry : currentFingerprints.entrySet()) {
			// Set comparison ignores order: previous {f1, f2} and current {f2, f1} are skipped,
			// current {f1} is rebuilt; a new path has no previous set and is always rebuilt.
			if (entry.getValue().equals(previous.get(entry.getKey()))) {
				continue;
			}
			ExternalAnalysisResults results = new ExternalAnalysisResults();
			for (ExternalAnalysisImportInfo<?> info : importInfoByFingerprintIndex.getImportInfos(entry.getValue())) {
				// Infos for which no result can be created add nothing, so a changed path may be
				// stored with empty results.
				Optional<ExternalAnalysisResult<?>> result = resultCreator.createResult(info);
				if (result.isPresent()) {
					results.add(result.get());
					// Only results of rebuilt paths contribute types.
					types.add(EExternalAnalysisResultType.forResultClass(result.get().getClass()));
				}
			}
			changedResults.add(entry.getKey(), results);
			changedFingerprints.add(entry.getKey(), entry.getValue());
		}

		// Previous paths minus current ones: previous {a, b} and current {b, c} remove only a.
		List<String> removedPaths = new ArrayList<>(previous.keySet());
		removedPaths.removeAll(currentFingerprints.keySet());
		externalAnalysisValueIndex.setExternalAnalysisResults(partition, changedResults);
		externalAnalysisValueIndex.deleteExternalAnalysisResults(partition, removedPaths);
		// Fingerprints are updated together with the results so the next run compares against what
		// was actually persisted.
		fingerprintsForPathIndex.setValues(partition, changedFingerprints);
		fingerprintsForPathIndex.removeValues(partition, removedPaths);

		LOGGER.debug("Persisted {} changed and {} removed files of partition {}", changedResults.size(),
				removedPaths.size(), partition);
		// The commit lists every current path of the partition, not only the rebuilt ones, while
		// its types come only from rebuilt results.
		return new ExternalAnalysisCommitInfo(getSchedulingCommit(), REPORT_USER,
				"Integrated reports of partition " + partition, partition, "", currentFingerprints.keySet(),
				DateTimeUtils.millisNow(), types);
	}
}
