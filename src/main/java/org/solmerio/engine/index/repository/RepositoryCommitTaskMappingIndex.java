package org.solmerio.engine.index.repository;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** This index maps repository commits to the ids of the tasks they refer to and vice versa. */
@Index(name = RepositoryCommitTaskMappingIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class RepositoryCommitTaskMappingIndex extends RepositoryCommitMappingIndexBase implements IProjectIndex {

	/** The name under which the index is registered. */
	public static final String INDEX_NAME = "repository-commit-by-task";

	/** Constructor. */
	public RepositoryCommitTaskMappingIndex(IStore store) {
		super(store);
	}

	/** Returns all commits that refer to the given task id. */
	public List<CommitDescriptor> getCommitsForTask(String taskId) throws StorageException {
		return getCommitsForId(taskId);
	}
}
