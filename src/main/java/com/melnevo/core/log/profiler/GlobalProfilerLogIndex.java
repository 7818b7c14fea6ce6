package com.melnevo.core.log.profiler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.service.admin.profiler.ProfilerLogEntry;

/**
 * The log entries of the profilers (e.g. of test-wise coverage) by profiler id.
 */
@Index(name = GlobalProfilerLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class GlobalProfilerLogIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "global-profiler-log";

	/** How many of the newest entries are kept when a profiler's log is pruned. */
	private static final int PRUNED_LOG_SIZE = 1000;

	/** The log entries by profiler id. */
	private final ValueIndex<ArrayList<ProfilerLogEntry>> logs;

	/** Constructor. */
	public GlobalProfilerLogIndex(IStore store) {
		logs = ValueIndex.forSerializable(store);
	}

	/**
	 * Keeps only the newest entries of the logs of the first profilers and removes the logs of the second ones
	 * completely.
	 */
	public synchronized void purgeOldLogs(Collection<UUID> pruneOldestEntriesFor, Collection<UUID> purgeCompletelyFor)
			throws StorageException {
		for (UUID profilerId : pruneOldestEntriesFor) {
			ArrayList<ProfilerLogEntry> entries = logs.getValue(profilerId.toString());
			if (entries != null && entries.size() > PRUNED_LOG_SIZE) {
				List<ProfilerLogEntry> newest = entries.stream()
						.sorted((first, second) -> Long.compare(second.getTimestamp(), first.getTimestamp()))
						.limit(PRUNED_LOG_SIZE).toList();
				logs.setValue(profilerId.toString(), new ArrayList<>(newest));
			}
		}
		for (UUID profilerId : purgeCompletelyFor) {
			logs.removeValue(profilerId.toString());
		}
	}
}
