package com.melnevo.index.report;

import com.melnevo.index.report.ExternalAnalysisImportInfoFingerprint.SerializedExternalAnalysisImportInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The metadata of the parsed reports at a commit: the fingerprints of the import infos each report yielded, the
 * reports of each partition and the commit at which each partition was last updated. Changes of the last update of a
 * partition tell the report persister which partitions to persist anew.
 */
@Index(name = ParsedReportMetadataIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED },
		valueClasses = { ParsedReportMetadataIndex.ReportFingerprint.class, HashMap.class, CommitDescriptor.class })
public class ParsedReportMetadataIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "parsed-report-metadata";

	/** Prefix of the keys of the fingerprints of a report, followed by the report's path. */
	private static final String REPORT_PREFIX = "report##";

	/** Prefix of the keys of the last update of a partition, followed by the partition. */
	public static final String LAST_UPDATE_PREFIX = "update##";

	/** Key of the reports of each partition. */
	private static final String PARTITIONS_KEY = "#-#partitions#-#";

	/** Constructor. */
	public ParsedReportMetadataIndex(IStore store) {
		super(store);
	}

	/** Returns the paths of the reports by partition. */
	public SetMap<String, String> getReportsByPartition() throws StorageException {
		HashMap<String, HashSet<String>> reportsByPartition = StorageUtils
				.deserialize(store.getWithString(PARTITIONS_KEY));
		if (reportsByPartition == null) {
			return new SetMap<>();
		}
		return new SetMap<>(reportsByPartition);
	}

	/**
	 * Stores the given previous reports by partition, updated with the newly parsed reports (which are moved to their
	 * current partition).
	 */
	public void combineAndUpdateReportsByPartitionMapping(SetMap<String, String> parsedReportsByPartition,
			SetMap<String, String> previousReportsByPartition) throws StorageException {
		Set<String> parsedReports = new HashSet<>(parsedReportsByPartition.getValues());
		HashMap<String, HashSet<String>> combined = new HashMap<>();
		for (String partition : previousReportsByPartition.getKeys()) {
			HashSet<String> reports = new HashSet<>(previousReportsByPartition.getCollectionOrEmpty(partition));
			reports.removeAll(parsedReports);
			combined.put(partition, reports);
		}
		for (String partition : parsedReportsByPartition.getKeys()) {
			combined.computeIfAbsent(partition, key -> new HashSet<>())
					.addAll(parsedReportsByPartition.getCollectionOrEmpty(partition));
		}
		combined.values().removeIf(Set::isEmpty);
		store.putWithString(PARTITIONS_KEY, StorageUtils.serialize(combined));
	}

	/** Records which import infos (by fingerprint) the report yielded. */
	public void setReportFingerprints(String reportPath, List<SerializedExternalAnalysisImportInfo> importInfos)
			throws StorageException {
		ArrayList<ReportFingerprint> fingerprints = new ArrayList<>();
		for (SerializedExternalAnalysisImportInfo info : importInfos) {
			fingerprints.add(new ReportFingerprint(info.partition(), info.uniformPath(), info.fingerprint()));
		}
		store.putWithString(REPORT_PREFIX + reportPath, StorageUtils.serialize(fingerprints));
	}

	/** Returns the fingerprints of the import infos of the given reports. */
	public List<ReportFingerprint> getReportFingerprints(Collection<String> reportPaths) throws StorageException {
		List<ReportFingerprint> fingerprints = new ArrayList<>();
		for (String reportPath : reportPaths) {
			ArrayList<ReportFingerprint> reportFingerprints = StorageUtils
					.deserialize(store.getWithString(REPORT_PREFIX + reportPath));
			if (reportFingerprints != null) {
				fingerprints.addAll(reportFingerprints);
			}
		}
		return fingerprints;
	}

	/** Removes the given reports. */
	public void removeReports(Collection<String> reportPaths) throws StorageException {
		if (reportPaths.isEmpty()) {
			return;
		}
		List<String> keys = new ArrayList<>();
		reportPaths.forEach(path -> keys.add(REPORT_PREFIX + path));
		store.removeWithStrings(keys);
		SetMap<String, String> reportsByPartition = getReportsByPartition();
		combineAndUpdateReportsByPartitionMapping(new SetMap<>(), removeAll(reportsByPartition, reportPaths));
	}

	private static SetMap<String, String> removeAll(SetMap<String, String> reportsByPartition,
			Collection<String> reportPaths) {
		SetMap<String, String> result = new SetMap<>();
		for (String partition : reportsByPartition.getKeys()) {
			for (String report : reportsByPartition.getCollectionOrEmpty(partition)) {
				if (!reportPaths.contains(report)) {
					result.add(partition, report);
				}
			}
		}
		return result;
	}

	/** Records the commit as the last update of the partitions. */
	public void setLastPartitionUpdate(Collection<String> partitions, CommitDescriptor commit)
			throws StorageException {
		for (String partition : partitions) {
			store.putWithString(LAST_UPDATE_PREFIX + partition, StorageUtils.serialize(commit));
		}
	}

	/** Returns the commit at which the partition was last updated, if it ever was. */
	public Optional<CommitDescriptor> getLastPartitionUpdate(String partition) throws StorageException {
		return Optional.ofNullable(StorageUtils.deserialize(store.getWithString(LAST_UPDATE_PREFIX + partition)));
	}

	/** Returns the partition of a key of this index that records a last update, if it is one. */
	public static Optional<String> getPartitionOfUpdateKey(String key) {
		if (!key.startsWith(LAST_UPDATE_PREFIX)) {
			return Optional.empty();
		}
		return Optional.of(StringUtils.stripPrefix(key, LAST_UPDATE_PREFIX));
	}

	/**
	 * The fingerprint of an import info that a report yielded.
	 *
	 * @param partition   the partition of the import info
	 * @param uniformPath the path the import info is for
	 * @param fingerprint the fingerprint of the import info
	 */
	public record ReportFingerprint(String partition, String uniformPath, String fingerprint) implements Serializable {
	}
}
