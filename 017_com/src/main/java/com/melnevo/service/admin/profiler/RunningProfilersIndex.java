package com.melnevo.service.admin.profiler;

import java.util.List;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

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

}
