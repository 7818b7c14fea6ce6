/*
 * Copies the stored commit info of external upload indexes for one commit from an input store to
 * an output store. copyCommit picks a copier by index name. The analysis results index has its own
 * copier, three other names share a generic path, and any other name fails with an AssertionError.
 * The generic path reads the commit info at the commit's branch and timestamp, checks that it
 * matches, and writes it at the same timestamp. copyCommitWithRetry wraps such a copy: on an
 * InconsistentCommitException it runs a repair and copies once more.
 */
package com.melnevo.index.external;

import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.index.external.tools.ExternalAnalysisResultIndexUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Util class for external index layer related operations.
 */
public final class ExternalUploadIndexUtils {

	/** Copies the commit-specific data of the given index. */
	public static <COMMIT extends Serializable> void copyCommit(String indexName, Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass, ParentedCommitDescriptor commit,
			IStore inputStore, IStore outputStore) throws StorageException, InconsistentCommitException {
		// The index name, not the index class, decides which copier runs, so a new index needs its
		// own case here.
		switch (indexName) {
		case ExternalAnalysisResultIndex.INDEX_NAME:
			ExternalAnalysisResultIndexUtils.copyCommit(commit, inputStore, outputStore);
			break;
		case "external-architecture-uploads":
		case "finding-blacklist-staging":
		case "element-review-uploads":
			copyGenericCommit(indexClass, commit.getCommit(), inputStore, outputStore);
			break;
		default:
			throw new AssertionError("No commit copy support available for index " + indexName);
		}
	}

	private static <COMMIT extends Serializable> void copyGenericCommit(Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass, CommitDescriptor commit, IStore inputStore, IStore outputStore)
			throws StorageException, InconsistentCommitException {
		// This view reads the index as it stood at the commit's timestamp on its branch.
		IStore historizedInputStore = HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp())
				.createStore(inputStore, new SchemaEntry(indexClass));
		ExternalUploadIndexBase<COMMIT> inputIndex = createIndex(indexClass, historizedInputStore);
		COMMIT commitFromInputStore = inputIndex.getCommitInfo();
		// The check runs only for commit infos of this type. A null commit info fails instanceof,
		// skips the check and is written as read.
		if (commitFromInputStore instanceof CommitAssociatedObjectBase inputCommitObject && !inputCommitObject.getCommit().equals(commit)) {
			throw new InconsistentCommitException(String.format(
					"Unexpected commit object read from store: got '%s', but should be '%s'. Possibly inconsistent head commit on branch '%s'.",
					inputCommitObject.getCommit(), commit, commit.getBranchName()));
		}

		// This view reads from the head and writes at the commit's timestamp, so the copied info
		// lands at the same point in history.
		IStore historizedOutputStore = HistoryAccessOption
				.readHeadWriteTimestamp(commit.getBranchName(), commit.getTimestamp())
				.createStore(outputStore, new SchemaEntry(indexClass));

		ExternalUploadIndexBase<COMMIT> outputIndex = createIndex(indexClass, historizedOutputStore);
		outputIndex.setCommitInfo(commitFromInputStore);
	}

	private static <COMMIT extends Serializable> ExternalUploadIndexBase<COMMIT> createIndex(
			Class<? extends ExternalUploadIndexBase<COMMIT>> indexClass, IStore store)
			throws StorageException {
		try {
			// getConstructor finds only a public constructor taking exactly an IStore; any index
			// class passed in must declare one.
			return indexClass.getConstructor(IStore.class).newInstance(store);
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
				 | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			// Every reflective failure becomes a StorageException, so callers handle one exception
			// type.
			throw new StorageException("Failed to open index: " + e.getMessage(), e);
		}
	}

	/** Functional interface for the copy operation performed by {@link #copyCommitWithRetry}. */
	@FunctionalInterface
	public interface CommitCopyOperation {

		/**
		 * Performs the commit copy operation
		 *
		 * @throws InconsistentCommitException The info of the commit that is currently being copied was inconsistent.
		 *                                     Likely, recovering the inconsistency will solve the issue.
		 * @throws StorageException            Copying failed for some other reason.
		 */
		void run() throws InconsistentCommitException, StorageException;
	}

	/**
	 * A helper for the common pattern of copying a commit and, if the commit info turns out to be inconsistent,
	 * running the given repair operation and copying again.
	 */
	public static void copyCommitWithRetry(ParentedCommitDescriptor commitToCopy, CommitCopyOperation copyCommit,
			RunnableWithException<StorageException> attemptRepair) throws StorageException {
		try {
			copyCommit.run();
		} catch (InconsistentCommitException e) {
			LogManager.getLogger().warn("Failed to copy commit '{}'. Attempting repair.", commitToCopy, e);

			// If the repair itself throws, that exception propagates and no second copy is
			// attempted.
			attemptRepair.run();

			try {
				// Only one retry is made; a StorageException from it propagates unchanged.
				copyCommit.run();
			} catch (InconsistentCommitException e2) {
				// A second inconsistency is wrapped, so this method reports every failure as a
				// StorageException.
				throw new StorageException("Commit copy failed even after repair attempt.", e2);
			}
		}
	}

	/**
	 * Throwing here also blocks creating an instance through reflection.
	 */
	private ExternalUploadIndexUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
