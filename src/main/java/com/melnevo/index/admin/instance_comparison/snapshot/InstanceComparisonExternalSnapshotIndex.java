package com.melnevo.index.admin.instance_comparison.snapshot;

import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Snapshots of other instances that were uploaded to this instance to be compared with, by the id they were stored
 * under here (the snapshot itself keeps the id it has on its instance).
 */
@Index(name = InstanceComparisonExternalSnapshotIndex.INDEX_NAME)
public class InstanceComparisonExternalSnapshotIndex extends StringIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "instance-comparison-external-snapshots";

	/** Constructor. */
	public InstanceComparisonExternalSnapshotIndex(IStore store) {
		super(store);
	}

	/** The uploaded snapshot stored under the given id, if any. */
	public Optional<InstanceComparisonSnapshotDto> getSnapshot(String id) throws StorageException {
		String json = getValue(id);
		if (json == null) {
			return Optional.empty();
		}
		return Optional.of(InstanceComparisonSnapshotCreationIndex.deserialize(json,
				InstanceComparisonSnapshotDto.class));
	}

	/** Stores an uploaded snapshot under the given id. */
	public void storeSnapshot(String id, InstanceComparisonSnapshotDto snapshot) throws StorageException {
		setValue(id, JsonUtils.serializeToJSON(snapshot));
	}
}
