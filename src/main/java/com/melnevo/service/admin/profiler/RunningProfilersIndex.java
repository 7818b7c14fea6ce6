package com.melnevo.service.admin.profiler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import com.melnevo.index.admin.profiler.RunningProfilerInfo;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DurationUtils;

/**
 * Index containing information about running profilers.
 */
@Index(name = RunningProfilersIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED})
public class RunningProfilersIndex implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "running-profilers";

	/** Delegate index storing the profiler infos by profiler ID. */
	private final SerializationBasedValueIndex<RunningProfilerInfo> delegateIndex;

	/**
	 * Constructor.
	 */
	public RunningProfilersIndex(IStore store) {
		delegateIndex = new SerializationBasedValueIndex<>(store);
	}

	/**
	 * Returns a list of information from all registered running profilers.
	 */
	public List<RunningProfilerInfo> getAllRunningProfilers() throws StorageException {
		return delegateIndex.getAllEntries().extractSecondList();
	}

	/**
	 * Returns information about a specific runningProfiler.
	 */
	public @Nullable RunningProfilerInfo getRunningProfilerInfo(UUID profilerId) throws StorageException {
		return delegateIndex.getValue(profilerId.toString());
	}

	/**
	 * Updates a profilerInfo.
	 */
	public void updateProfilerInfo(RunningProfilerInfo profilerInfo) throws StorageException {
		delegateIndex.setValue(profilerInfo.id().toString(), profilerInfo);
	}

	/**
	 * Removes entries from running profilers given their IDs.
	 */
	public void removeProfilerInfos(List<UUID> profilerIds) throws StorageException {
		delegateIndex.removeValues(CollectionUtils.map(profilerIds, UUID::toString));
	}


	/** Runs whose last heartbeat is older than this are discarded together with their logs. */
	private static final Duration OUTDATED_RUN_THRESHOLD = Duration.ofDays(7);

	/**
	 * Removes the profiler runs whose last heartbeat is older than {@link #OUTDATED_RUN_THRESHOLD} and returns which
	 * logs to clean: the logs of the remaining runs only lose their oldest entries, the logs of the removed runs are
	 * purged completely.
	 */
	public synchronized ProfilerLogCleanupLevels discardOutdatedProfilerRuns() throws StorageException {
		List<UUID> remainingRuns = new ArrayList<>();
		List<UUID> outdatedRuns = new ArrayList<>();
		for (RunningProfilerInfo profiler : getAllRunningProfilers()) {
			if (DurationUtils.hasElapsed(OUTDATED_RUN_THRESHOLD, profiler.lastHeartbeatTimestamp())) {
				outdatedRuns.add(profiler.id());
			} else {
				remainingRuns.add(profiler.id());
			}
		}
		removeProfilerInfos(outdatedRuns);
		return new ProfilerLogCleanupLevels(remainingRuns, outdatedRuns);
	}

	/**
	 * Which profiler logs to clean up.
	 *
	 * @param pruneOldestEntriesFor
	 *            the profilers whose logs only lose their oldest entries
	 * @param purgeCompletelyFor
	 *            the profilers whose logs are removed completely
	 */
	public record ProfilerLogCleanupLevels(List<UUID> pruneOldestEntriesFor, List<UUID> purgeCompletelyFor) {
	}
}
