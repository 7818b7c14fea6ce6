package org.solmerio.engine.index.project;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Keeps the status of each connector of a project, by connector identifier. */
@Index(name = ProjectConnectorStatusIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class ProjectConnectorStatusIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "project-connector-status";

	/** Constructor. */
	public ProjectConnectorStatusIndex(IStore store) {
		super(store);
	}

	/** Stores the given status (replacing the former status of its connector). */
	public void setStatus(ProjectConnectorStatus status) throws StorageException {
		store.putWithString(status.getConnectorIdentifier(), StorageUtils.serialize(status));
	}

	/** Returns the status of the given connector, or null if none is stored. */
	public @Nullable ProjectConnectorStatus getStatus(String connectorIdentifier) throws StorageException {
		byte[] value = store.getWithString(connectorIdentifier);
		if (value == null) {
			return null;
		}
		return StorageUtils.deserialize(value);
	}

	/** Returns the status of all connectors. */
	public List<ProjectConnectorStatus> getAllStatuses() throws StorageException {
		ResultListCallback<ProjectConnectorStatus> callback = new ResultListCallback<>();
		store.scan(new byte[0], callback);
		return callback.getResultOrThrowException();
	}
}
