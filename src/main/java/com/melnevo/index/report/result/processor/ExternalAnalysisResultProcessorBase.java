package com.melnevo.index.report.result.processor;

import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.status.EExternalAnalysisResultType;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Base class for processors that persist data uploaded via
 * {@link ExternalAnalysisResult}.
 */
public abstract class ExternalAnalysisResultProcessorBase<T extends ExternalAnalysisResult<?>> {

	/**
	 * List of status messages that processors might generate while persisting data.
	 */
	private final List<String> uploadStatusMessages = new ArrayList<>();

	/**
	 * Filters the given uniform paths as Strings and retains only those paths for
	 * which data can be stored by this processor.
	 */
	public List<String> filterToRelevantStringPaths(List<String> uniformPaths) {
		// The string paths are converted so that the subclass can check them with isRelevantPath.
		// Paths it rejects are dropped and the order is kept.
		return CollectionUtils.filter(uniformPaths,
				uniformPath -> isRelevantPath(UniformPathCompatibilityUtil.convert(uniformPath)));

	}

	/**
	 * Determine whether this processor should be used to extract data for the given
	 * uniform path.
	 */
	public abstract boolean isRelevantPath(UniformPath uniformPath);

	/**
	 * Returns the result type that corresponds to {@link #getResultClass()}.
	 */
	public final EExternalAnalysisResultType getResultType() {
		return EExternalAnalysisResultType.forResultClass(getResultClass());
	}

	/**
	 * Externally uploaded analysis results consumed by this processor.
	 * <p>
	 * As this type is used via {@link EExternalAnalysisResultType#forResultClass(Class)},
	 * it effectively restricts which uploads will cause a specific type of
	 * processors to be called.
	 */
	public abstract Class<T> getResultClass();

	/**
	 * Extracts the external analysis result.
	 *
	 * @param uniformPath
	 *            the path the data is uploaded for.
	 * @param analysisResult
	 *            the analysis results that should be persisted.
	 * @param resultsCommit
	 *            the {@link CommitDescriptor} with which the result is to be stored
	 * @param resultsForCommit
	 *            the {@link CommitDescriptor} to which the result refers, may be in
	 *            the past compared to commit
	 * @param element
	 *            the element the data was uploaded for.
	 */
	public abstract boolean extract(String partition, UniformPath uniformPath, T analysisResult,
			CommitDescriptor resultsCommit,
			CommitDescriptor resultsForCommit, BasicTokenElementInfo element) throws StorageException;

	/**
	 * Determines whether the result is part of partial report.
	 * For concrete implementations that will allow partial report,
	 * override this method.
	 */
	public boolean isPartOfPartialReport(String partition, T result) {
		// When this returns true, the result is handled as part of a partial report. Only the
		// findings processor does so, for the code review partition.
		return false;
	}

	/**
	 * Whether the data of successive uploads should be aggregated. Returns
	 * {@code false} by default; processors may override this to return
	 * {@code true}.
	 */
	public boolean shouldAggregateDataOfSuccessiveUploads() {
		return false;
	}

	/** Persists all extracted external analysis results for all paths. */
	public abstract void persist(CommitDescriptor commit) throws StorageException;

	/**
	 * Processes the given deleted partitions and paths. You may add status
	 * messages using {@link #addUploadStatusMessage(String)}.
	 */
	public abstract void processDeleted(List<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit)
			throws StorageException;

	/**
	 * Clears inner data structures which hold data between {@link #extract(String, UniformPath, ExternalAnalysisResult, CommitDescriptor, CommitDescriptor, BasicTokenElementInfo)} and
	 * {@link #persist(CommitDescriptor)} to make sure to start from a clean state in case of errors.
	 */
	public abstract void reset();

	/**
	 * Synchronized because threadsafe processors may add messages from several threads. The getter
	 * hands out the list itself without locking, so it should only be read after processing has
	 * finished.
	 */
	protected synchronized void addUploadStatusMessage(String message) {
		uploadStatusMessages.add(message);
	}

	public List<String> getUploadStatusMessages() {
		return uploadStatusMessages;
	}

	/** Whether this processor is threadsafe when being called. */
	public boolean isThreadSafe() {
		// False by default, so the caller must not run extract on several threads at once unless a
		// subclass overrides this.
		return false;
	}

}
