package com.melnevo.index.external.update;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Index needed for external analyses. It stores the latest uploaded commit that triggered an update
 * (per partition) and when it was uploaded, so a user can determine what content is currently
 * in the index from what commit.
 */
@Index(name = ExternalResultsPartitionLastUpdateIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class ExternalResultsPartitionLastUpdateIndex implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "external-results-partition-last-update";

	private final ValueIndex<PartitionUpdateEntry> delegate;

	/** Constructor, invoked by index engine */
	public ExternalResultsPartitionLastUpdateIndex(IStore store) {
		// Entries are stored via Java serialization, so changing the fields of
		// PartitionUpdateEntry affects reading existing data.
		this.delegate = ValueIndex.forSerializable(store);
	}

	/** Returns a map from partition to the commit of the last update */
	public Map<String, CommitDescriptor> getPartitionToLastUpdateMap() throws StorageException {
		return delegate.getAllEntries().mapSecond(PartitionUpdateEntry::latestUploadCommit).toMap();
	}

	/** Returns a map from partition to the commit of the last update for the given partitions. */
	public Map<String, CommitDescriptor> getPartitionToLastUpdateMap(List<String> partitions) throws StorageException {
		// Partitions without an entry are expected to be missing from the returned map rather than
		// mapped to null.
		Map<String, PartitionUpdateEntry> partitionToLastUpdateEntryMap = delegate.getValuesByKeys(partitions);
		return CollectionUtils.map(partitionToLastUpdateEntryMap,
				partition -> partition,
				PartitionUpdateEntry::latestUploadCommit);
	}

	/**
	 * Returns the partitions where the given commit is currently stored, together with their index write timestamps.
	 */
	public PairList<String, Long> getPartitionsUpdatedWithCommit(CommitDescriptor commit) throws StorageException {
		// This scans every partition entry and keeps those whose latest upload commit equals the
		// given commit.
		PairList<String, PartitionUpdateEntry> partitionsUpdatedWithCommit = delegate.getAllEntries()
				.filter((partition, partitionUpdateEntry) -> commit.equals(partitionUpdateEntry.latestUploadCommit));
		return partitionsUpdatedWithCommit.mapSecond(PartitionUpdateEntry::latestIndexWriteTimestamp);
	}

	/**
	 * Stores the given commit as the last updated one. For partition information.
	 */
	public void setPartitionsLastUpdated(CommitDescriptor commit, Map<String, Long> lastUploadTimestampByPartition)
			throws StorageException {
		// One write timestamp is shared by all partitions set in this call.
		long writeTimestamp = Instant.now().toEpochMilli();
		// Every partition gets the same commit and write time, each with its own upload timestamp
		// from the map.
		PairList<String, PartitionUpdateEntry> partitionAndLastUpdateEntryMap = PairList.fromMap(lastUploadTimestampByPartition)
				.mapSecond(uploadTimestamp -> new PartitionUpdateEntry(commit, writeTimestamp, uploadTimestamp));
		delegate.setValues(partitionAndLastUpdateEntryMap);
	}

	/**
	 * Returns the commit that lastly updated the given partition.
	 */
	public Optional<CommitDescriptor> getLastUpdatedCommit(String partition) throws StorageException {
		PartitionUpdateEntry result = delegate.getValue(partition);
		if (result == null) {
			return Optional.empty();
		}
		// ofNullable guards against an entry whose commit field is null.
		return Optional.ofNullable(result.latestUploadCommit());
	}

	/** Stores the given commit as the last updated one for the given partition. */
	public void setPartitionLastUpdated(String partition, CommitDescriptor commit) throws StorageException {
		// Here the commit timestamp is used as the upload timestamp, unlike
		// setPartitionsLastUpdated, which takes it from the caller.
		delegate.setValue(partition, new PartitionUpdateEntry(commit, Instant.now().toEpochMilli(), commit.getTimestamp()));
	}

	/** Returns the commits that lastly updated the given partitions. */
	public List<@Nullable CommitDescriptor> getLastUpdatedCommits(List<String> partitions) throws StorageException {
		// The result is index-aligned with partitions, with null for partitions that have no
		// entry.
		List<PartitionUpdateEntry> result = delegate.getValues(partitions);
		return CollectionUtils.map(result, entry -> {
			if (entry == null) {
				return null;
			}
			return entry.latestUploadCommit;
		});
	}

	/** Returns a map from partition to timestamp of the last upload for the given partitions. */
	public Map<String, Long> getPartitionToLastUploadTimestampMap(List<String> partitions) throws StorageException {
		Map<String, PartitionUpdateEntry> partitionToLastUpdateEntryMap = delegate.getValuesByKeys(partitions);
		return CollectionUtils.map(partitionToLastUpdateEntryMap,
				partition -> partition,
				PartitionUpdateEntry::latestUploadTimestamp);
	}

	/**
	 * Value stored per partition: the last commit, the time it was written to this index, and the
	 * upload time.
	 */
	@IndexValueClass
	private record PartitionUpdateEntry(CommitDescriptor latestUploadCommit, long latestIndexWriteTimestamp,
										long latestUploadTimestamp) implements Serializable {

	}
}
