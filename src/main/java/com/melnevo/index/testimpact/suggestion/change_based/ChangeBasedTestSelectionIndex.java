package com.melnevo.index.testimpact.suggestion.change_based;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores the result of change-based test suggestion jobs, i.e. the {@link ChangeBasedTestSelection}, keyed by the job
 * id.
 */
@Index(name = ChangeBasedTestSelectionIndex.NAME, options = { EStorageOption.NO_ROLLBACK }, valueClasses = {
		ChangeBasedTestSelection.class })
public class ChangeBasedTestSelectionIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "change-based-test-selection";

	/** The selections by job id. */
	private final ValueIndex<ChangeBasedTestSelection> delegate;

	/** Constructor. */
	public ChangeBasedTestSelectionIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the test selection computed by the job with the given id or {@code null}. */
	public @Nullable ChangeBasedTestSelection getTestSelection(String jobId) throws StorageException {
		return delegate.getValue(jobId);
	}

	/** Stores the test selection computed by the job with the given id. */
	public void setTestSelection(String jobId, ChangeBasedTestSelection selection) throws StorageException {
		delegate.setValue(jobId, selection);
	}

	/** Removes the test selection of the job with the given id if present. */
	public void removeTestSelection(String jobId) throws StorageException {
		delegate.removeValue(jobId);
	}
}
