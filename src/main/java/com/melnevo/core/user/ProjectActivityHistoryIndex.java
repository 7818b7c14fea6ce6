package com.melnevo.core.user;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** History of the numbers of committers and active users per project. */
@Index(name = ProjectActivityHistoryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class ProjectActivityHistoryIndex implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "project-activity-history";

	/** The id under which the entries for the whole instance are stored. */
	public static final PublicProjectId GLOBAL_PROJECT_ID = new PublicProjectId("##global##");

	/** The entries by project and time . */
	private final ValueIndex<ProjectActivityEntry> delegate;

	/** Constructor. */
	public ProjectActivityHistoryIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Stores the entry under its project and time, so that the entries of a project are ordered by time. */
	public void store(ProjectActivityEntry entry) throws StorageException {
		delegate.setValue(entry.projectId() + "|" + String.format("%020d", entry.timestamp()), entry);
	}
}
