package com.melnevo.service.framework.logging;

import org.solmerio.engine.index.core.DetailedLogEntryBase;
import com.melnevo.core.log.LogEntryIdentifier;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.core.WorkerLogDigestIndexBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Wrapper class for multiple {@link LogIndexBase}s. The user can also add {@link WorkerLogDigestIndexBase}, if they are
 * not empty, the logs found in the {@link LogIndexBase}s will be collapsed based on the digests in the
 * {@link WorkerLogDigestIndexBase}.
 */
public class LogIndexesWrapper<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> {

	/**
	 * Used only to report a missing digest index while collapsing.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Every other ELogLevel is rejected with IllegalArgumentException before any index is read.
	 */
	private static final EnumSet<ELogLevel> SUPPORTED_LOG_LEVELS = EnumSet.of(ELogLevel.INFO, ELogLevel.ERROR,
			ELogLevel.WARN, ELogLevel.FATAL, ELogLevel.DEBUG);

	/**
	 * Pairs keep each index tied to the id of its project.
	 */
	private final PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> delegates;
	/**
	 * Keyed by project. Projects without a digest index get their worker logs returned
	 * uncollapsed, with an error logged.
	 */
	private final Map<PublicProjectId, WorkerLogDigestIndexBase> digestIndexes;

	/**
	 * The index each entry returned by this wrapper was read from. Entries of different indexes may share level and
	 * timestamp, so an entry is deleted only from its own index.
	 */
	private final Map<SHORT_LOG_ENTRY, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> entryIndexes =
			new IdentityHashMap<>();

	/**
	 * Constructs a {@link LogIndexesWrapper} with the given {@link LogIndexBase}s. The log entries stored in the
	 * indexes will not be collapsed.
	 */
	public LogIndexesWrapper(PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> logIndexes) {
		// An empty digest map means no collapsing is possible.
		this(logIndexes, Collections.emptyMap());
	}

	/**
	 * Constructs a {@link LogIndexesWrapper} with the given {@link LogIndexBase}s and digest indexes. When
	 * entries are retrieved through {@link #getCollapsedEntries}, the log entries stored in the given indexes will be
	 * collapsed using digests stored in the {@link WorkerLogDigestIndexBase}s.
	 */
	public LogIndexesWrapper(PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> logIndexes,
							 Map<PublicProjectId, WorkerLogDigestIndexBase> digestIndexes) {
		this.delegates = logIndexes;
		this.digestIndexes = digestIndexes;
	}

	/**
	 * See {@link LogIndexBase#getEntries}. Returns all log entries, regardless if they are collapsed or not.
	 */
	public List<SHORT_LOG_ENTRY> getEntries(ELogLevel minLogLevel, long startTimestamp, long endTimestamp,
											boolean newestEntriesFirst) throws StorageException {
		// Entries from all projects are merged first and then sorted once overall.
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();
		for (Pair<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> next : getAllProjectsAndIndexes()) {
			result.addAll(getEntries(next, minLogLevel, startTimestamp, endTimestamp));
		}

		Comparator<SHORT_LOG_ENTRY> entryComparator = Comparator.naturalOrder();
		if (newestEntriesFirst) {
			entryComparator = entryComparator.reversed();
		}
		return CollectionUtils.sort(result, entryComparator);
	}

	/** Returns the entries of the given {@link LogIndexBase} at or above the minimum level. */
	private List<SHORT_LOG_ENTRY> getEntries(
			Pair<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> indexWithProjectId,
			ELogLevel minLogLevel, long startTimestamp, long endTimestamp) throws StorageException {

		// Checked before the switch so that an unsupported level fails loudly and never silently
		// returns nothing.
		if (!SUPPORTED_LOG_LEVELS.contains(minLogLevel)) {
			throw new IllegalArgumentException("Unsupported value for minimum log level");
		}

		LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index = indexWithProjectId.getSecond();

		List<SHORT_LOG_ENTRY> result = new ArrayList<>();
		// Falls through intentionally to collect all levels at least as severe as the minimum. The index keeps no
		// debug or fatal level: debug entries are stored as info, fatal ones as errors.
		switch (minLogLevel) {
			case DEBUG:
			case INFO:
				result.addAll(index.getEntries(LogIndexBase.EIndexLogLevel.INFO, startTimestamp, endTimestamp));
			case WARN:
				result.addAll(index.getEntries(LogIndexBase.EIndexLogLevel.WARN, startTimestamp, endTimestamp));
			case ERROR:
			case FATAL:
				result.addAll(index.getEntries(LogIndexBase.EIndexLogLevel.ERROR, startTimestamp, endTimestamp));
				break;
			default:
				break;
		}
		// Each entry is tied to the index it was read from, for deleting it there only.
		for (SHORT_LOG_ENTRY entry : result) {
			entryIndexes.put(entry, index);
		}
		return result;
	}

	/** See {@link LogIndexBase#getDetailedLog}. */
	public DETAILED_LOG_ENTRY getDetailedLog(LogEntryIdentifier logEntryIdentifier) throws StorageException {
		// The first index holding the identifier wins, so the search order follows the order of
		// the delegates.
		for (LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> next : getAllIndexes()) {
			DETAILED_LOG_ENTRY detailedLog = next.getDetailedLog(logEntryIdentifier.timestamp());
			if (detailedLog != null) {
				return detailedLog;
			}
		}
		// Null when no index knows the identifier.
		return null;
	}

	/**
	 * See {@link LogIndexBase#getEntries}. Collapses entries if a digest index is set. Returns the logs sorted in
	 * natural order, or reversed if {@code newestEntriesFirst} is set.
	 */
	@SuppressWarnings("unchecked")
	public List<SHORT_LOG_ENTRY> getCollapsedEntries(ELogLevel minLogLevel, long startTimestamp, long endTimestamp,
													 long oldestTimestamp, boolean newestEntriesFirst) throws StorageException {
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();

		Comparator<SHORT_LOG_ENTRY> entryComparator = Comparator.naturalOrder();
		if (newestEntriesFirst) {
			entryComparator = entryComparator.reversed();
		}
		
		for (Pair<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> next : getAllProjectsAndIndexes()) {
			List<SHORT_LOG_ENTRY> entries = getEntries(next, minLogLevel, startTimestamp, endTimestamp);

			// Projects with no entries are skipped, so the first element can be read safely below.
			if (CollectionUtils.isNullOrEmpty(entries)) {
				continue;
			}
			// The type of the first entry decides how the whole project's list is treated, so the
			// list is assumed to hold one type.
			if (entries.get(0) instanceof ShortWorkerLog) {
				// Collapsing keeps the first qualifying occurrence it meets, so entries must
				// already be in final display order.
				List<SHORT_LOG_ENTRY> sortedEntries = CollectionUtils.sort(entries, entryComparator);
				result.addAll((List<SHORT_LOG_ENTRY>) (List<?>)
					collapseWorkerLogs(digestIndexes.get(next.getFirst()), (List<ShortWorkerLog>) (List<?>) sortedEntries,
						oldestTimestamp));
			} else {
				result.addAll(entries);
			}
		}
			
		// Sorted again because the lists of different projects were only appended one after
		// another.
		return CollectionUtils.sort(result, entryComparator);
	}

	/**
	 * Collapses the given {@code shortLogs} using the given {@code digestIndex}. WorkerLogs with the same digests are
	 * collapsed into a single entry. An entry is only kept if it is the first of its occurrences that is not older than
	 * the oldestTimestamp. Any logs that are duplicates of the removed logs are also removed.
	 */
	private static List<? extends ShortWorkerLog> collapseWorkerLogs(WorkerLogDigestIndexBase digestIndex,
																	 List<ShortWorkerLog> shortLogs, long oldestTimestamp) throws StorageException {
		// Without a digest index every log is returned unchanged.
		if (digestIndex == null) {
			// Entries cannot be collapsed
			LOGGER.error("Empty digest index given");
			return shortLogs;
		}

		// Maps the timestamp of a log entry to the timestamps of all its duplicates, including
		// itself.
		ListMap<Long, Long> occurrencesMap = digestIndex.getOccurrences(shortLogs);
		Set<Long> timestampsToSkip = new HashSet<>();

		// The filter keeps state across elements, so the result depends on the order of the input.
		return CollectionUtils.filter(shortLogs, log -> {
			long timestamp = log.getTimestamp();
			if (timestampsToSkip.contains(timestamp)) {
				return false;
			}

			if (occurrencesMap.containsCollection(timestamp)) {
				List<Long> occurrences = occurrencesMap.getCollection(timestamp);
				// The first occurrence not older than oldestTimestamp is the one shown. For
				// occurrences [10, 20, 30] with oldestTimestamp 15, the entry at 20 is shown.
				Optional<Long> oldestTimestampToDisplay = occurrences.stream()
						.filter(occurrence -> occurrence >= oldestTimestamp)
						.findFirst();
				// All duplicates are marked for skipping so they are dropped when they come up
				// later.
				timestampsToSkip.addAll(occurrences);
				boolean shouldDisplayLogEntry = oldestTimestampToDisplay
						.map(occurrence -> occurrence == timestamp)
						.orElse(false);
				if (shouldDisplayLogEntry) {
					log.setOccurrences(occurrences);
				} else {
					// The chosen representative is removed from the skip set so that it can still
					// be shown when the filter reaches it.
					oldestTimestampToDisplay.ifPresent(timestampsToSkip::remove);
				}
				return shouldDisplayLogEntry;
			} else {
				return true;
			}
		});
	}

	/**
	 * See {@link LogIndexBase#delete}. Removes the given logs, as returned by this wrapper, each from the index it was
	 * read from.
	 */
	public void deleteLogEntries(List<SHORT_LOG_ENTRY> entriesToDelete) throws StorageException {
		// Keys are built from each entry's own level and timestamp, and collected per index the
		// entry was read from.
		ListMap<LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>, byte[]> keysToDelete = new ListMap<>();
		for (SHORT_LOG_ENTRY shortWorkerLog : entriesToDelete) {
			LogIndexBase.EIndexLogLevel level = LogIndexBase.EIndexLogLevel.fromLogEntry(shortWorkerLog);
			byte[] keyToDelete = LogIndexBase.makeTimestampKey(level, shortWorkerLog.getTimestamp());
			keysToDelete.add(entryIndexes.get(shortWorkerLog), keyToDelete);
		}

		// Each index loses only its own entries; another project's entry under the same key stays.
		for (LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> next : getAllIndexes()) {
			next.delete(keysToDelete.getCollectionOrEmpty(next));
		}
	}

	/**
	 * Returns all set indexes.
	 */
	public List<LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> getAllIndexes() {
		return delegates.getSecondList();
	}

	/**
	 * Returns all set indexes and their project ids.
	 */
	public PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> getAllProjectsAndIndexes() {
		return delegates;
	}

	/**
	 * True as soon as any single index reports truncation.
	 */
	public boolean haveLogsBeenTruncated() throws StorageException {
		for (LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index : getAllIndexes()) {
			if (index.hasBeenTruncated()) {
				return true;
			}
		}
		return false;
	}
}
