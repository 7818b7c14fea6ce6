package org.solmerio.engine.index.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.core.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Utils for accessing indices.
 */
public class IndexUtils {

	/** Requests the server option index and returns it. */
	public static ServerOptionIndex openServerOptionIndex(SchemaAwareStorageSystem managementStore)
			throws StorageException {
		return managementStore.openGlobalIndex(ServerOptionIndex.class, null);
	}

	/** Requests the external credential index and returns it. */
	public static ExternalCredentialsIndex openExternalCredentialsIndex(SchemaAwareStorageSystem managementStore)
			throws StorageException {
		return managementStore.openGlobalIndex(ExternalCredentialsIndex.class, null);
	}

	/** Requests the token element index and returns it. */
	public static TokenElementIndex openTokenElementIndex(SchemaAwareStorageSystem projectStore,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return projectStore.openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);
	}

	/** Requests the repository log file index and returns it. */
	public static RepositoryLogFileIndex openRepositoryLogFileIndex(SchemaAwareStorageSystem storageSystem)
			throws StorageException {
		return storageSystem.openProjectIndex(RepositoryLogFileIndex.class, null);
	}

	/** Requests the project index and returns it. */
	public static ProjectIndex openProjectIndex(IndexLayer indexLayer) throws StorageException {
		return indexLayer.openGlobalIndex(ProjectIndex.class);
	}

	/** Prefixes all input strings by a given prefix, and returns a list of it. Does not require a modifiable Collection */
	public static List<String> prefixAll(Collection<String> keys, String prefix) {
		List<String> result = new ArrayList<>();
		for (String key : keys) {
			// A new list is always returned, and the input collection is never changed.
			result.add(prefix + key);
		}
		return result;
	}

	/** Creates a {@link HistoryAccessOption} for the given {@link CommitDescriptor} */
	public static HistoryAccessOption createReadHistoryAccessOption(CommitDescriptor commit) {
		// Head commits are read as head so later commits are seen; others are pinned to their
		// timestamp.
		if (commit.isHeadCommit()) {
			return HistoryAccessOption.readHead(commit.getBranchName());
		}
		return HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	/**
	 * If the given array of indices has at least one element, return the array. If it is empty, create a new, single
	 * element array, add a fresh object from the given supplier and return it.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IndexBase> T[] ensureNotEmpty(T[] indexArray, Supplier<T> indexSupplier) {
		// A non-empty array is returned as is, not copied.
		if (indexArray.length != 0) {
			return indexArray;
		}

		T newIndex = indexSupplier.get();
		// we use the class of the index, so we can use it for the array creation
		@SuppressWarnings("rawtypes")
		Class cls = newIndex.getClass();

		T[] array = (T[]) Array.newInstance(cls, 1);
		array[0] = newIndex;
		return array;
	}

	/**
	 * Returns all {@link CommitTree}s for all {@link CommitTreeIndex}s that are contained in the given storage system.
	 * Does not load the detailed commit trees for performance reasons. Use
	 * {@link #listCommitTrees(SchemaAwareStorageSystem, boolean)} with <b>resolveToDetailedTree=true</b> only if you
	 * really need to list detailed commit trees.
	 *
	 * @param projectStorageSystem
	 *            the storage system to be used
	 *
	 * @return a pairlist containing a pair [indexName, {@link CommitTree}] for each commit tree index that is found in
	 *         the given storage system
	 */
	public static PairList<String, CommitTree> listCommitTrees(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		return listCommitTrees(projectStorageSystem, false);
	}

	/**
	 * Returns all {@link CommitTree}s for all {@link CommitTreeIndex}s that are contained in the given storage system.
	 *
	 * @param projectStorageSystem
	 *            the storage system to be used
	 * @param resolveToDetailedTree
	 *            iff true, the detailed commit tree is additionally loaded for each commit tree index. This might
	 *            take a long time.
	 *
	 * @return a pairlist containing a pair [indexName, {@link CommitTree}] for each commit tree index that is found in
	 *         the given storage system
	 */
	public static PairList<String, CommitTree> listCommitTrees(SchemaAwareStorageSystem projectStorageSystem,
			boolean resolveToDetailedTree) throws StorageException {
		PairList<String, CommitTree> trees = new PairList<>();

		IndexSchema schema = projectStorageSystem.getSchema();

		for (String storeName : schema.getEntryNames()) {
			SchemaEntry entry = schema.getEntry(storeName);
			// Index classes are compared by name, so subclasses of the commit tree index are not
			// listed.
			if (!entry.getIndexClass().equals(CommitTreeIndex.class.getName())) {
				continue;
			}
			CommitTreeIndex commitTreeIndex = projectStorageSystem.openProjectIndex(CommitTreeIndex.class,
					storeName, null);
			trees.add(storeName, commitTreeIndex.loadTree());
			if (resolveToDetailedTree) {
				// The detailed tree is added as its own pair under the store name with a " /
				// detailed" suffix, so each index can give two entries.
				trees.add(storeName + " / detailed", commitTreeIndex.loadDetailedTree());
			}
		}
		return trees;
	}
}
