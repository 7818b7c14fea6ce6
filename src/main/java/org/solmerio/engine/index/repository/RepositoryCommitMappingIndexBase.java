package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index for mapping between repository commits and the IDs provided by their log
 * messages from a repository.
 */
public abstract class RepositoryCommitMappingIndexBase extends IndexBase {

	/** Key prefix used for the mapping of commit to ids. */
	private static final byte[] COMMIT_KEY_PREFIX = new byte[] { 'c' };

	/** Key prefix used for the mapping of id to commits. */
	public static final byte[] ID_KEY_PREFIX = new byte[] { 'i' };

	/** Constructor. */
	protected RepositoryCommitMappingIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Maps each commit to the given IDs and adds the commits to the existing
	 * commits of each ID. The values for existing commits are overridden.
	 */
	public void addValues(SetMap<CommitDescriptor, String> commitsToIds) throws StorageException {
	    // Collects the key/value pairs of both directions so they are written with one store call
	    // at the end.
	    PairList<byte[], byte[]> values = new PairList<>();

	    // Inverse of the input, so that each ID's commit list can be rebuilt from the existing
	    // list plus the new commits.
	    SetMap<String, CommitDescriptor> idsToCommits = new SetMap<>();

	    for (CommitDescriptor commit : commitsToIds.getKeys()) {
            ArrayList<String> ids = new ArrayList<>(commitsToIds.getCollection(commit));

            for (String id : ids) {
                idsToCommits.add(id, commit);
            }

            // The commit entry is replaced outright with the new IDs; IDs stored earlier for this
            // commit are not merged in.
            values.add(makeCommitKey(commit), StorageUtils.serialize(ids));
        }

	    UnmodifiableSet<String> allIds = idsToCommits.getKeys();

	    // Reads existing ID entries before any write, so the commits already stored for an ID are
	    // kept and only extended.
	    SetMap<String, CommitDescriptor> existingMappings = getCommitsForIds(allIds);

        for (String id : allIds) {
            // A set, so a commit that is both new and already stored for this ID appears once.
            Set<CommitDescriptor> commits = new HashSet<>(idsToCommits.getCollection(id));

            if (existingMappings.containsCollection(id)) {
                commits.addAll(existingMappings.getCollection(id));
            }

            // Sorted before serializing, so the stored list for an ID has a stable order no matter
            // how the input was ordered.
            values.add(makeIdKey(id), StorageUtils.serialize(new ArrayList<>(CollectionUtils.sort(commits))));
        }

	    // Both prefixes share one store; the one-byte 'c' and 'i' prefixes keep commit keys and ID
	    // keys apart.
	    store.put(values);
	}

	/** Returns the key for a commit based on its timestamp and branch. */
	private static byte[] makeCommitKey(CommitDescriptor commit) {
		return ByteArrayUtils.concat(COMMIT_KEY_PREFIX, commit.toBranchTimestampKey());
	}

	/** Returns an key for the given ID. */
	private static byte[] makeIdKey(String id) {
	    return ByteArrayUtils.concat(ID_KEY_PREFIX, StringUtils.stringToBytes(id));
    }

	/**
	 * Returns the commits for the provided task ID or an empty list if no commits for
	 * this task ID exist.
	 */
	protected List<CommitDescriptor> getCommitsForId(String id) throws StorageException {
		byte[] value = store.get(makeIdKey(id));
		if (value == null) {
			return Collections.emptyList();
		}

		return StorageUtils.deserialize(value);
	}

	/**
	 * Returns the commits for each of the provided IDs. IDs without commits are
	 * mapped to an empty collection.
	 */
	protected SetMap<String, CommitDescriptor> getCommitsForIds(Collection<String> ids) throws StorageException {
        // A fixed order is needed because the store returns values by position in the key list.
        List<String> orderedIds = new ArrayList<>(ids);

        List<byte[]> keys = CollectionUtils.map(orderedIds, RepositoryCommitMappingIndexBase::makeIdKey);
        List<byte[]> values = store.get(keys);

        SetMap<String, CommitDescriptor> result = new SetMap<>();

        // Relies on the store returning exactly one value per key, in key order, with null for
        // missing keys.
        for (int i = 0; i < values.size(); i++) {
            List<CommitDescriptor> commits = StorageUtils.deserialize(values.get(i));

            if (commits != null) {
                result.addAll(orderedIds.get(i), commits);

                continue;
            }

            // Missing IDs still get an entry, so callers can ask for every requested ID without a
            // null check.
            result.addAll(orderedIds.get(i), new ArrayList<>());
        }

		return result;
	}

	/**
	 * Returns the task IDs for the provided commit or an empty list if no task IDs for
	 * this commit exist.
	 */
	protected List<String> getIdsForCommit(CommitDescriptor commit) throws StorageException {
	    // A single-element list yields a single-element result, so index 0 always exists.
	    return getIdsForCommits(Collections.singletonList(commit)).get(0);
	}

	/**
	 * Like {@link #getIdsForCommit(CommitDescriptor)}, but for multiple commits and
	 * returns a list ids per commit.
	 */
	protected List<List<String>> getIdsForCommits(List<CommitDescriptor> commits) throws StorageException {
	    List<byte[]> keys = CollectionUtils.map(commits, RepositoryCommitMappingIndexBase::makeCommitKey);

	    List<List<String>> result = new ArrayList<>();

	    for (byte[] value : store.get(keys)) {
            // A commit without a stored entry yields whatever deserializing a null value gives,
            // not an empty list.
            result.add(StorageUtils.deserialize(value));
        }

	    return result;
    }

}
