package com.melnevo.index.task;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The tasks of a project, by ID. Tasks are not recomputed, so they are kept on reanalysis and in backups. */
@Index(name = TaskIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP,
		EStorageOption.COMPRESSED },
		valueClasses = Task.class)
public class TaskIndex extends SerializationBasedValueIndexBase<Task> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "tasks";

	/** Constructor. */
	public TaskIndex(IStore store) {
		super(store);
	}

	/** Returns the task with the given ID, or {@code null}. */
	public @Nullable Task getTask(int id) throws StorageException {
		return getValue(String.valueOf(id));
	}

	/** Returns all tasks. */
	public List<Task> getAllTasks() throws StorageException {
		return getAllEntries().extractSecondList();
	}

	/** Stores the task under its ID. */
	public void setTask(Task task) throws StorageException {
		setValue(String.valueOf(task.getId()), task);
	}

	/** Returns the ID for a new task: one more than the largest ID used so far. */
	public int getNextTaskId() throws StorageException {
		int maxId = 0;
		for (String key : getAllKeys()) {
			maxId = Math.max(maxId, Integer.parseInt(key));
		}
		return maxId + 1;
	}
}
