package com.melnevo.index.audit.analysis.xclones;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores the status and the results (clone classes between the project and an external code base) of the last
 * external clone detection.
 */
@Index(name = "external-xclones", options = { EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED },
		valueClasses = { ExternalXCloneStatus.class, ExternalXCloneClass.class })
public class ExternalXCloneIndex extends IndexBase implements IProjectIndex {

	private static final byte[] STATUS_KEY = StringUtils.stringToBytes("status");

	private static final byte[] CLONE_CLASSES_KEY = StringUtils.stringToBytes("clone-classes");

	public ExternalXCloneIndex(IStore store) {
		super(store);
	}

	/** Returns the status of the last detection (a "not started" status if there was none). */
	public ExternalXCloneStatus getStatus() throws StorageException {
		ExternalXCloneStatus status = StorageUtils.deserialize(store.get(STATUS_KEY));
		if (status == null) {
			return new ExternalXCloneStatus("No external clone detection was started yet.");
		}
		return status;
	}

	/** Stores the status. */
	public void updateStatus(ExternalXCloneStatus status) throws StorageException {
		store.put(STATUS_KEY, StorageUtils.serialize(status));
	}

	/** Returns the clone classes of the last detection. */
	public List<ExternalXCloneClass> getAllCloneClasses() throws StorageException {
		ArrayList<ExternalXCloneClass> cloneClasses = StorageUtils.deserialize(store.get(CLONE_CLASSES_KEY));
		if (cloneClasses == null) {
			return new ArrayList<>();
		}
		return cloneClasses;
	}

	/** Replaces the clone classes. */
	public void setCloneClasses(List<ExternalXCloneClass> cloneClasses) throws StorageException {
		store.put(CLONE_CLASSES_KEY, StorageUtils.serialize(new ArrayList<>(cloneClasses)));
	}
}
