package com.melnevo.index.resource;

import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.index.ICommitDescriptorSerializer;
import com.melnevo.core.utils.StoreWriteBuffer;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.ValueSizeCollectingCallback;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * An index used to store uploaded external analysis reports per commit.
 * <p>
 * Description of keys and values:
 * <ul>
 * <li>An entry with key prefix 2 followed by the serialized {@link CommitDescriptor} contains a
 * list of {@link ExternalAnalysisReportArchiveInfo} describing the archived reports of the
 * commit.</li>
 * <li>An entry with key prefix 3 followed by the serialized {@link CommitDescriptor}, a separator
 * and the report index contains the string content of a single archived report.</li>
 * </ul>
 */
@Index(name = ExternalAnalysisReportArchiveIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.COMMIT_ISOLATED, EStorageOption.NO_ROLLBACK}, valueClasses = {
        String.class,
        ExternalAnalysisReportArchiveInfo.class})
@NullMarked
public class ExternalAnalysisReportArchiveIndex extends IndexBase implements IProjectIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final DateTimeFormatter UPLOAD_TIMESTAMP_FORMATTER =
			DateTimeUtils.createDateTimeFormatter("yyyy-MM-dd_HHmmss");

	public static final String INDEX_NAME = "external-analysis-report-archive";

	private static final byte[] INFO_KEY_PREFIX = {2};

	private static final byte[] REPORT_KEY_PREFIX = {3};

	/**
	 * Used to separate sub keys in a key.
	 */
	private static final byte[] SEPARATOR = {1, 2, 1};

	private static final ICommitDescriptorSerializer COMMIT_DESCRIPTOR_SERIALIZER =
			ICommitDescriptorSerializer.BranchTimestamp.DEFAULT;

	private final int maxPreviewLength;

	public ExternalAnalysisReportArchiveIndex(IStore store) {
		this(store, MelnevoSystemProperties.EXTERNAL_REPORT_PREVIEW_LENGTH.getValue());
	}

	@VisibleForTesting
	ExternalAnalysisReportArchiveIndex(IStore store, int previewContentLength) {
		super(store);
		// The stored bound covers the truncation marker, so previewContentLength counts only
		// report characters; e.g. 100 gives a limit of 103.
		maxPreviewLength = previewContentLength + "...".length();
	}

	/** Returns all entries for the given commit, or null if there aren't any. */
	public @Nullable List<ExternalAnalysisReportArchiveInfo> getReportArchiveInfos(
			CommitDescriptor commit) throws StorageException {
		return StorageUtils.deserialize(store.get(makeInfoKey(commit)));
	}

	private Map<CommitDescriptor, List<ExternalAnalysisReportArchiveInfo>> getReportArchiveInfos(
			List<CommitDescriptor> commits) throws StorageException {
		// One batched lookup; results pair with commits by position, and commits without infos are
		// left out of the map.
		PairList<CommitDescriptor, byte @Nullable []> commitsAndSerializedInfos =
				PairList.zip(commits, store.get(CollectionUtils.map(commits, ExternalAnalysisReportArchiveIndex::makeInfoKey)));
		Map<CommitDescriptor, List<ExternalAnalysisReportArchiveInfo>> infosByCommit = new HashMap<>();
		for (Pair<CommitDescriptor, byte @Nullable []> commitAndSerializedInfos : commitsAndSerializedInfos) {
			byte[] serializedInfo = commitAndSerializedInfos.getSecond();
			if (serializedInfo == null) {
				continue;
			}
			infosByCommit.put(commitAndSerializedInfos.getFirst(), StorageUtils.deserialize(serializedInfo));
		}
		return infosByCommit;
	}

	public @Nullable String getReport(CommitDescriptor commitDescriptor, int reportIndex) throws StorageException {
		return StorageUtils.deserialize(store.get(makeReportKey(commitDescriptor, reportIndex)));
	}

	/**
	 * Marks the report with the given filename on the given commit as unparseable.
	 */
	public void markReportUnparseable(CommitDescriptor commit, String filename) throws StorageException {
		// Read and rewrite run under the lock so concurrent stores to the same commit are not
		// lost.
		store.performWithLock(() -> {
			List<ExternalAnalysisReportArchiveInfo> reportArchiveInfos = getReportArchiveInfos(commit);
			if (reportArchiveInfos == null) {
				// A commit without infos is left unchanged; an unknown filename also changes
				// nothing but still rewrites the entry.
				return;
			}
			List<ExternalAnalysisReportArchiveInfo> updated = reportArchiveInfos.stream()
					.map(info -> info.getFilename().equals(filename) ? info.withUnparseable() : info)
					.toList();
			// Copied into an ArrayList because the info value is read back as one.
			store.put(makeInfoKey(commit), StorageUtils.serialize(new ArrayList<>(updated)));
		});
	}

	/** Like {@link #markReportUnparseable(CommitDescriptor, String)} but logs errors instead of throwing. */
	public void tryMarkReportUnparseable(CommitDescriptor commit, String filename) {
		try {
			markReportUnparseable(commit, filename);
		} catch (StorageException e) {
			LOGGER.warn("Failed to mark archived report '{}' as unparseable.", filename, e);
		}
	}

	private static byte[] makeInfoKey(CommitDescriptor commit) {
		return ByteArrayUtils.concat(INFO_KEY_PREFIX, COMMIT_DESCRIPTOR_SERIALIZER.serialize(commit));
	}

	private static byte[] makeReportKey(CommitDescriptor commit, int counter) throws StorageException {
		// The separator sits between the commit bytes and the index so report keys for different
		// commits stay distinct.
		return ByteArrayUtils.concat(REPORT_KEY_PREFIX, COMMIT_DESCRIPTOR_SERIALIZER.serialize(commit),
				SEPARATOR, StorageUtils.serialize(counter));
	}

	private String createPreview(String report) {
		if (StringUtils.isEmpty(report)) {
			return "";
		}
		return StringUtils.truncateWithThreeDots(report, maxPreviewLength);
	}

	private Map<ByteArrayWrapper, Integer> computeValueSizesInBytes() throws StorageException {
		ValueSizeCollectingCallback callback = new ValueSizeCollectingCallback();
		// An empty prefix scans every key, both infos and report contents.
		store.performWithLock(() -> store.scan(new byte[0], callback));
		return callback.getValueSizes();
	}

	/** Returns the sum of all key lengths and value sizes in bytes. */
	public long computeStoreSizeBytes() throws StorageException {
		return sumKeySizesAndValues(computeValueSizesInBytes());
	}

	private static long sumKeySizesAndValues(Map<ByteArrayWrapper, Integer> reportSizes) {
		// Long sum avoids int overflow when adding many sizes.
		return reportSizes.entrySet().stream()
				.mapToLong(entry -> Long.sum(entry.getKey().getLength(), entry.getValue()))
				.sum();
	}

	/** Removes all entries for the given commits. */
	public void removeEntriesForCommits(Set<CommitDescriptor> commits) throws StorageException {
		store.performWithLock(() -> {
			List<byte[]> keysToDelete = CollectionUtils.map(commits, ExternalAnalysisReportArchiveIndex::makeInfoKey);
			// Report keys are read from the info values before anything is removed, as they cannot
			// be found afterwards.
			List<byte[]> reportKeysToDelete = CollectionUtils.mapWithException(keysToDelete,
					this::getAssociatedReportKeys).stream().flatMap(Collection::stream).toList();

			keysToDelete.addAll(reportKeysToDelete);
			store.remove(keysToDelete);
		});
	}

	/**
	 * Removes all reports which start with either of the given report paths in all of the given
	 * commits.
	 */
	public void removeReportsInArchives(List<CommitDescriptor> commits, Collection<String> archivePaths)
			throws StorageException {
		store.performWithLock(() -> {
			// makes sure we don't remove all files which merely start with the same prefix
			ReportRemoval removal = collectReportsInArchives(commits,
					CollectionUtils.map(archivePaths, path -> StringUtils.ensureEndsWith(path, "/")));
			store.remove(removal.keysToRemove());
			store.put(removal.infosToUpdate());
		});
	}

	/** Returns a removal containing all reports only in the given archives. */
	private ReportRemoval collectReportsInArchives(List<CommitDescriptor> commits,
			List<String> archivePrefixes) throws StorageException {
		ReportRemoval removal = new ReportRemoval(new ArrayList<>(), new PairList<>());
		Map<CommitDescriptor, List<ExternalAnalysisReportArchiveInfo>> infosByCommit = getReportArchiveInfos(commits);
		for (Map.Entry<CommitDescriptor, List<ExternalAnalysisReportArchiveInfo>> entry : infosByCommit.entrySet()) {
			collectForCommit(entry.getKey(), entry.getValue(), archivePrefixes, removal);
		}
		return removal;
	}

	private static void collectForCommit(CommitDescriptor commit, List<ExternalAnalysisReportArchiveInfo> infos,
										 List<String> archivePrefixes, ReportRemoval removal) throws StorageException {
		List<ExternalAnalysisReportArchiveInfo> remainingInfos = new ArrayList<>(infos);
		for (ExternalAnalysisReportArchiveInfo info : infos) {
			// Prefixes end in "/" (see the caller), so "a/" matches "a/x.xml" but not "ab/x.xml".
			if (archivePrefixes.stream().anyMatch(info.getFilename()::startsWith)) {
				removal.keysToRemove().add(makeReportKey(commit, info.getReportIndex()));
				// Removal works on a copy, so iterating the original list stays valid.
				remainingInfos.remove(info);
			}
		}

		// Nothing matched, so this commit's info entry is left untouched.
		if (remainingInfos.size() == infos.size()) {
			return;
		}
		byte[] infoKey = makeInfoKey(commit);
		// An empty info list is removed instead of stored, keeping "no infos" as a missing key.
		if (remainingInfos.isEmpty()) {
			removal.keysToRemove().add(infoKey);
		} else {
			removal.infosToUpdate().add(infoKey, StorageUtils.serialize(new ArrayList<>(remainingInfos)));
		}
	}

	/**
	 * Stores the given report and returns the file path under which the report was stored.
	 *
	 * @param commit The commit to which the report belongs.
	 * @param reportFilename The filename of the report. It is made unique by prefixing it with the
	 *        upload timestamp. To later access this report, use the returned path.
	 * @param reportContent The content of the report. This is stored 1:1, i.e. all you see is a
	 *        string.
	 * @return The file path under which the report was stored.
	 */
	public String storeReport(CommitDescriptor commit, String reportFilename, String reportContent) throws StorageException {
		return storeReports(commit,
				PairList.from(reportFilename, (IStringRepresentationProvider) () -> reportContent), true).getFirst();
	}

	/**
	 * Stores the given reports in the store of this index.
	 * <p>
	 * Note: A report whose filename already exists for the commit replaces the existing report.
	 *
	 * @param commit The commit to store the reports for.
	 * @param reportFilenameAndContents Pairs of report filename and report content. To later access
	 *        this report, find the file path via {@link ExternalAnalysisReportArchiveInfo}
	 *        instances.
	 */
	public <REPORT_CONTENT extends IStringRepresentationProvider> void storeReports(
			CommitDescriptor commit, PairList<String, REPORT_CONTENT> reportFilenameAndContents) throws StorageException {
		storeReports(commit, reportFilenameAndContents, false);
	}

	private <REPORT_CONTENT extends IStringRepresentationProvider> List<String> storeReports(
			CommitDescriptor commit, PairList<String, REPORT_CONTENT> reportFilenameAndContents,
			boolean ensureUniqueFilenames) throws StorageException {
		List<String> storedFilenames = new ArrayList<>();
		store.performWithLock(() -> {
			List<ExternalAnalysisReportArchiveInfo> reportArchiveInfos = getReportArchiveInfos(commit);
			if (reportArchiveInfos == null) {
				reportArchiveInfos = new ArrayList<>();
			}
			Map<String, ExternalAnalysisReportArchiveInfo> reportArchiveInfosByPath = new HashMap<>();
			for (ExternalAnalysisReportArchiveInfo info : reportArchiveInfos) {
				reportArchiveInfosByPath.put(info.getFilename(), info);
			}
			// New reports get indices after the highest existing one, so a freed index is never
			// reused while other infos remain; with indices 0 and 4 the next report gets 5, and
			// with no infos it gets 0.
			int reportIndex = reportArchiveInfos.stream().mapToInt(ExternalAnalysisReportArchiveInfo::getReportIndex)
					.max().orElse(-1) + 1;
			StoreWriteBuffer storeWriteBuffer = new StoreWriteBuffer(store);
			// Sorting by filename makes index assignment follow filename order rather than input
			// order. This sorts the caller's list in place.
			reportFilenameAndContents.sort(Comparator.comparing(ImmutablePair::getFirst));
			for (Pair<String, REPORT_CONTENT> reportFilenameAndContent : reportFilenameAndContents) {
				String filename = reportFilenameAndContent.getFirst();
				String report = reportFilenameAndContent.getSecond().convertToString();

				int indexOfNextReport;
				if (ensureUniqueFilenames) {
					// The unique filename is checked only against earlier names, so two reports
					// stored in one call with the same name get separate "_1" and "_2" prefixes.
					filename = makeFilenameUnique(filename, commit.getTimestamp(), reportArchiveInfosByPath);
					indexOfNextReport = reportIndex++;
				} else if (reportArchiveInfosByPath.containsKey(filename)) {
					indexOfNextReport = reportArchiveInfosByPath.get(filename).getReportIndex();
					// The replacement info is put into the map under the same filename below, so
					// only the map's values reach the store.
					reportArchiveInfos.remove(reportArchiveInfosByPath.get(filename));
				} else {
					indexOfNextReport = reportIndex++;
				}
				reportArchiveInfosByPath.put(filename,
						new ExternalAnalysisReportArchiveInfo(filename, createPreview(report), indexOfNextReport, true));
				storedFilenames.add(filename);

				byte[] reportKey = makeReportKey(commit, indexOfNextReport);
				storeWriteBuffer.add(reportKey, StorageUtils.serialize(report));
			}
			// Infos are written sorted by filename and through the same buffer as the contents, so
			// one flush persists both together.
			storeWriteBuffer.add(makeInfoKey(commit), StorageUtils.serialize(new ArrayList<>(
					reportArchiveInfosByPath.values().stream()
							.sorted(Comparator.comparing(ExternalAnalysisReportArchiveInfo::getFilename)).toList())));
			storeWriteBuffer.flush();
		});
		return storedFilenames;
	}

	/**
	 * Returns a filename that is not taken by any existing report upload by prefixing the path with
	 * an upload timestamp and a counter that is increased until the path is unique. E.g. for
	 * report filename "report.xml" the returned value may be "2024-01-01_123456_1/report.xml" if
	 * that is not in use yet.
	 */
	private static String makeFilenameUnique(String filename, long uploadTimestamp,
											 Map<String, ?> existingFilenames) {
		String prefix = DateTimeUtils.formatTimestamp(uploadTimestamp, UPLOAD_TIMESTAMP_FORMATTER);
		// Counting starts at 1 and grows until free; e.g. with "_1" taken the result uses "_2".
		String uniqueFilename = prefix + "_1/" + filename;
		int sequenceNumber = 2;
		while (existingFilenames.containsKey(uniqueFilename)) {
			uniqueFilename = prefix + "_" + sequenceNumber + "/" + filename;
			sequenceNumber++;
		}
		return uniqueFilename;
	}

	/**
	 * Deletes the reports of the oldest commits from the store until the size of the store is at
	 * most maxReportArchiveIndexSizeBytes. Report info maps are deleted as well.
	 */
	public void reduceToSize(long maxReportArchiveIndexSizeBytes) throws StorageException {
		store.performWithLock(() -> {
			Map<ByteArrayWrapper, Integer> valueSizesBytes = computeValueSizesInBytes();
			long storeSizeBytes = sumKeySizesAndValues(valueSizesBytes);
			// Equal to the limit still proceeds, but the loop below then breaks before removing
			// anything.
			if (storeSizeBytes < maxReportArchiveIndexSizeBytes) {
				return;
			}

			List<byte[]> infoKeys = StorageUtils.listKeysStartingWith(INFO_KEY_PREFIX, store);
			// Oldest commits come first, so they are removed first.
			infoKeys.sort(Comparator.comparing(infoKey -> getCommitDescriptorFromInfoKey(infoKey).getTimestamp()));

			long totalRemovalSizeBytes = 0;
			List<byte[]> allKeysToRemove = new ArrayList<>();

			for (byte[] infoKey : infoKeys) {
				// The size is checked before each commit, so whole commits are removed until the
				// estimate falls to the limit; the last one may take it well below.
				if (storeSizeBytes - totalRemovalSizeBytes <= maxReportArchiveIndexSizeBytes) {
					break;
				}

				List<byte[]> keysToRemove = getAssociatedReportKeys(infoKey);
				// The info key is added after its report keys are read, since those keys come from
				// the info value.
				keysToRemove.add(infoKey);
				allKeysToRemove.addAll(keysToRemove);
				// Key lengths plus value sizes from the scan; this matches how
				// computeStoreSizeBytes counts.
				totalRemovalSizeBytes +=
						calculateSizeBytes(keysToRemove) + keysToRemove.stream()
								.map(ByteArrayWrapper::new).mapToLong(valueSizesBytes::get).sum();
			}
			store.remove(allKeysToRemove);
		});
	}

	private static long calculateSizeBytes(List<byte[]> entries) {
		return entries.stream().mapToLong(key -> key.length).sum();
	}

	/** Returns the keys of reports that are associated with the report infos stored under the given key. */
	private List<byte[]> getAssociatedReportKeys(byte[] infoKey) throws StorageException {
		// Stored lists are always written as ArrayList, so the cast holds for values from this
		// index.
		@SuppressWarnings("unchecked")
		ArrayList<ExternalAnalysisReportArchiveInfo> reportArchiveInfos =
				(ArrayList<ExternalAnalysisReportArchiveInfo>) StorageUtils.deserialize(store.get(infoKey));
		CommitDescriptor commitDescriptor = getCommitDescriptorFromInfoKey(infoKey);
		// A missing info entry yields no report keys.
		return CollectionUtils.mapWithException(CollectionUtils.emptyIfNull(reportArchiveInfos),
				reportArchiveInfo -> makeReportKey(commitDescriptor, reportArchiveInfo.getReportIndex()));
	}

	private static CommitDescriptor getCommitDescriptorFromInfoKey(byte[] infoKey) {
		return COMMIT_DESCRIPTOR_SERIALIZER.deserialize(ByteArrayUtils.removePrefix(INFO_KEY_PREFIX, infoKey));
	}

	public void removeAllEntries() throws StorageException {
		StorageUtils.clearStore(store);
	}

	/** Provides a string representation of the archived report. */
	@FunctionalInterface
	@IndexValueClass
	public interface IStringRepresentationProvider {

		String convertToString();
	}

	// Keys to delete and info entries to rewrite, gathered first and applied together under the
	// lock.
	private record ReportRemoval(List<byte[]> keysToRemove, PairList<byte[], byte[]> infosToUpdate) {
	}
}
