package com.melnevo.index.testimpact.suggestion;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores the {@link ITestSuggestionJobOptions} a test suggestion job was set up with, keyed by the job id. The options
 * are written when the job is set up and read when the job is processed.
 */
@Index(name = TestSuggestionJobOptionsIndex.NAME, options = { EStorageOption.NO_ROLLBACK }, valueClasses = {
		ChangeBasedSuggestionJobOptions.class, ChangeIndependentSuggestionJobOptions.class,
		EmbeddingClusteringSuggestionJobOptions.class })
public class TestSuggestionJobOptionsIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String NAME = "test-suggestion-job-options";

	/** The options by job id. */
	private final ValueIndex<ITestSuggestionJobOptions> delegate;

	/** Constructor. */
	public TestSuggestionJobOptionsIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/** Returns the options of the job with the given id or {@code null} if there are none. */
	public @Nullable ITestSuggestionJobOptions getJobOptionsFor(String jobId) throws StorageException {
		return delegate.getValue(jobId);
	}

	/**
	 * Returns the options of the job with the given id or {@code null} if there are none.
	 *
	 * @throws IllegalStateException
	 *             if the stored options are not of the expected class, i.e. the job id belongs to another kind of test
	 *             suggestion job.
	 */
	public <O extends ITestSuggestionJobOptions> @Nullable O getJobOptionsFor(String jobId, Class<O> optionsClass)
			throws StorageException {
		ITestSuggestionJobOptions options = getJobOptionsFor(jobId);
		if (options == null) {
			return null;
		}
		if (!optionsClass.isInstance(options)) {
			throw new IllegalStateException("The options of job " + jobId + " are of type "
					+ options.getClass().getSimpleName() + " but " + optionsClass.getSimpleName() + " was expected.");
		}
		return optionsClass.cast(options);
	}

	/** Stores the options for the job with the given id, replacing existing ones. */
	public void setJobOptions(String jobId, ITestSuggestionJobOptions options) throws StorageException {
		delegate.setValue(jobId, options);
	}

	/** Removes the options of the job with the given id if present. */
	public void removeJobOptions(String jobId) throws StorageException {
		delegate.removeValue(jobId);
	}
}
