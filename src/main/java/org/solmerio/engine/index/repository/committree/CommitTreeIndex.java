package org.solmerio.engine.index.repository.committree;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeNode;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that stores the {@link CommitTree} of a Repository. In addition to the
 * primary {@link CommitTree}, we store a {@link CommitTree} including
 * "detailed" commits.
 */
@Index(name = "commit-tree-placeholder", options = EStorageOption.COMPRESSED)
public class CommitTreeIndex extends ProjectIndexWithDynamicNameBase
		implements IRollbackableIndex {

	/** The index name used for external analyses. */
	public static final String EXTERNAL_ANALYSIS_INDEX_NAME = "external-analysis-commit-tree";

	/** The base index name. */
	public static final String BASE_NAME = "commit-tree";

	/** Storage key of the main {@link CommitTree}. */
	private static final byte[] COMMIT_TREE_KEY = StringUtils.stringToBytes("#-tree-#");

	/** Storage key of the detailed {@link CommitTree}. */
	private static final byte[] DETAILED_COMMIT_TREE_KEY = StringUtils.stringToBytes("#-detailed-#");

	/**
	 * Prefix of additional data keys. This is required to not interfere with
	 * known data storage keys, i.e. the one for trees.
	 */
	private static final byte[] ADDITIONAL_DATA_PREFIX = StringUtils.stringToBytes("#-add-#");

	/** The detailed trees loaded through this index (all other trees are main trees). */
	private final Set<CommitTree> loadedDetailedTrees = Collections.newSetFromMap(new IdentityHashMap<>());

	/** Constructor. */
	public CommitTreeIndex(IStore store) {
		super(store);
	}

	/** Returns the index name associated with the provided identifier. */
	public static String getIndexNameForRepository(String repositoryIdentifier) {
		// Example: identifier "repo1" gives the index name "repo1-commit-tree".
		return repositoryIdentifier + "-" + BASE_NAME;
	}

	/** Loads the tree from the index, or creates a new one. */
	public CommitTree loadTree() throws StorageException {
		return loadTree(COMMIT_TREE_KEY);
	}

	/** Loads the detailed tree from the index, or creates a new one. */
	public CommitTree loadDetailedTree() throws StorageException {
		return loadTree(DETAILED_COMMIT_TREE_KEY);
	}

	/** Loads the tree stored under the given key, or creates a new one. */
	private CommitTree loadTree(byte[] key) throws StorageException {
		// A null from the store means no tree was stored yet; a new, empty tree is then created.
		CommitTree commitTree = (CommitTree) StorageUtils.deserialize(store.get(key));
		if (commitTree == null) {
			commitTree = new CommitTree(this);
		} else {
			// The backlink is not serialized, so it must be set again after loading.
			commitTree.initAfterDeserialization(this);
		}
		// The key is not kept in the tree, so this index remembers which trees are detailed ones.
		if (key == DETAILED_COMMIT_TREE_KEY) {
			loadedDetailedTrees.add(commitTree);
		}
		return commitTree;
	}

	/** Stores the tree to the index, under the key it was loaded from. */
	public void storeTree(CommitTree commitTree) throws StorageException {
		byte[] key = COMMIT_TREE_KEY;
		if (loadedDetailedTrees.contains(commitTree)) {
			key = DETAILED_COMMIT_TREE_KEY;
		}
		storeTree(commitTree, key);
	}

	/** Stores the tree to the index. */
	public void storeTree(CommitTree commitTree, byte[] key) throws StorageException {
		store.put(key, StorageUtils.serialize(commitTree));
	}

	/** Returns the number of nodes of the (main) tree per state; states without nodes are left out. */
	public Map<ECommitTreeNodeState, Integer> getStateCount() throws StorageException {
		Map<ECommitTreeNodeState, Integer> stateCount = new EnumMap<>(ECommitTreeNodeState.class);
		for (CommitTreeNode node : loadTree().getAllNodes()) {
			stateCount.merge(node.getState(), 1, Integer::sum);
		}
		return stateCount;
	}

	/** Rolls back both the main and the detailed tree and persists them. */
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		CommitTree commitTree = loadTree();
		// Each tree is loaded, rolled back and stored separately; a failure between the two leaves
		// the trees out of step.
		commitTree.performRollback(timestampByBranch);
		commitTree.persist();

		CommitTree detailedTree = loadDetailedTree();
		detailedTree.performRollback(timestampByBranch);
		detailedTree.persist();
	}

	/**
	 * Runs the given function while holding the lock of the commit tree, so that no other step reads or writes the
	 * tree meanwhile, and returns its result.
	 */
	public <R, E extends Exception> R computeLocked(LockedFunction<R, E> function) throws E {
		return computeLocked(BASE_NAME, () -> function.apply(new LockedCommitTreeAccess(this)));
	}

	/**
	 * A function that works on the commit tree while its lock is held.
	 *
	 * @param <R> the type of the result
	 * @param <E> the type of the exception the function may throw
	 */
	@FunctionalInterface
	public interface LockedFunction<R, E extends Exception> {

		/** Computes the result with the locked commit tree. */
		R apply(LockedCommitTreeAccess commitTreeAccess) throws E;
	}

	/**
	 * The access to a commit tree index whose lock is held; functions taking it may only be called inside
	 * {@link #computeLocked(LockedFunction)}.
	 *
	 * @param commitTreeIndex the index whose lock is held
	 */
	public record LockedCommitTreeAccess(CommitTreeIndex commitTreeIndex) {

		/** Loads the (main) tree of the locked index, or creates a new one. */
		public CommitTree loadTree() throws StorageException {
			return commitTreeIndex.loadTree();
		}

		/** Loads the detailed tree of the locked index, or creates a new one. */
		public CommitTree loadDetailedTree() throws StorageException {
			return commitTreeIndex.loadDetailedTree();
		}

		/** Stores the given tree to the locked index, under the key it was loaded from. */
		public void persist(CommitTree commitTree) throws StorageException {
			commitTreeIndex.storeTree(commitTree);
		}
	}

	/** Stores additional data by key. */
	public void storeAdditionalData(String key, Serializable value) throws StorageException {
		store.put(createAdditionalDataKey(key), StorageUtils.serialize(value));
	}

	/** Retrieves additional data by key. */
	public Serializable getAdditionalData(String key) throws StorageException {
		return StorageUtils.deserialize(store.get(createAdditionalDataKey(key)));
	}

	/** Creates the key by prefixing a human-readable key. */
	private static byte[] createAdditionalDataKey(String key) {
		// The prefix separates additional data from the tree keys, so a caller's key cannot
		// overwrite a tree.
		return ByteArrayUtils.concat(new byte[][] { ADDITIONAL_DATA_PREFIX,
				StringUtils.stringToBytes(key) });
	}

}
