package com.melnevo.index.repository;

import org.solmerio.engine.persistence.rollback.ICommitRollbackableIndex;
import java.util.UUID;
import java.util.SequencedSet;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class of the indexes storing {@link RepositoryChangeEntry}s. Each entry is stored under a file key made of its
 * path, revision and branch (see {@link #makeFileKey}); a second key per entry, made of its commit and the file key's
 * path-and-revision part, allows to list the entries of a commit.
 */
public abstract class RepositoryChangeIndexBase extends IndexBase implements ICommitRollbackableIndex {

	/** Prefix of the keys storing the entries. Its length is six characters. */
	private static final String FILE_KEY_PREFIX = "files:";

	/** Prefix of the keys listing the entries of a commit. */
	private static final String COMMIT_KEY_PREFIX = "commit:";

	/** Separates the parts of a key. */
	private static final String SEPARATOR = "\0";

	/** Constructor. */
	protected RepositoryChangeIndexBase(IStore store) {
		super(store);
	}

	/** Returns the key under which the entry for the given path, revision and branch is stored. */
	public static String makeFileKey(UniformPath path, String revision, String branch) {
		return FILE_KEY_PREFIX + path + SEPARATOR + revision + SEPARATOR + branch;
	}

	/**
	 * Returns the path-and-revision parts (the file keys without {@link #FILE_KEY_PREFIX}) of those given storage keys
	 * that are file keys.
	 */
	public static List<String> getPathAndRevisionsFromKeys(Collection<String> keys) {
		List<String> result = new ArrayList<>();
		for (String key : keys) {
			if (key.startsWith(FILE_KEY_PREFIX)) {
				result.add(key.substring(FILE_KEY_PREFIX.length()));
			}
		}
		return result;
	}

	/** Returns the prefix of the keys listing the entries of the given commit. */
	private static String makeCommitKeyPrefix(CommitDescriptor commit) {
		return COMMIT_KEY_PREFIX + commit.getBranchName() + SEPARATOR + commit.getTimestamp() + SEPARATOR;
	}

	/** Returns the path-and-revision part of the file key of the given entry. */
	private static String getPathAndRevision(RepositoryChangeEntry entry) {
		return makeFileKey(entry.getRepositoryPath(), entry.getRevision(), entry.getCommit().getBranchName())
				.substring(FILE_KEY_PREFIX.length());
	}

	/** Stores the given entries, replacing entries stored for the same path, revision and branch. */
	public void addChangedFiles(Collection<RepositoryChangeEntry> entries) throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>();
		for (RepositoryChangeEntry entry : entries) {
			String pathAndRevision = getPathAndRevision(entry);
			keysValues.add(FILE_KEY_PREFIX + pathAndRevision, StorageUtils.serialize(entry));
			keysValues.add(makeCommitKeyPrefix(entry.getCommit()) + pathAndRevision, new byte[0]);
		}
		store.putWithStrings(keysValues);
	}

	/**
	 * Returns the entries stored for the given path-and-revision parts of file keys (see
	 * {@link #getPathAndRevisionsFromKeys}), in the same order.
	 *
	 * @param ignoreMissing
	 *            whether parts without a stored entry are skipped; otherwise they cause an exception.
	 */
	public List<RepositoryChangeEntry> getEntries(List<String> pathAndRevisions, boolean ignoreMissing)
			throws StorageException {
		List<String> keys = new ArrayList<>(pathAndRevisions.size());
		for (String pathAndRevision : pathAndRevisions) {
			keys.add(FILE_KEY_PREFIX + pathAndRevision);
		}
		List<byte[]> values = store.getWithStrings(keys);
		List<RepositoryChangeEntry> result = new ArrayList<>(values.size());
		for (int i = 0; i < values.size(); i++) {
			byte[] value = values.get(i);
			if (value != null) {
				result.add(StorageUtils.deserialize(value));
			} else if (!ignoreMissing) {
				throw new StorageException("No repository change stored for " + pathAndRevisions.get(i));
			}
		}
		return result;
	}

	/** Returns all entries stored for the given commit. */
	public List<RepositoryChangeEntry> getEntriesForCommit(CommitDescriptor commit) throws StorageException {
		String prefix = makeCommitKeyPrefix(commit);
		List<String> pathAndRevisions = Collections.synchronizedList(new ArrayList<>());
		store.scanKeys(prefix, (key, value) -> pathAndRevisions
				.add(new String(key, StandardCharsets.UTF_8).substring(prefix.length())));
		return getEntries(pathAndRevisions, true);
	}

	/** Returns all stored entries. */
	public List<RepositoryChangeEntry> getChanges() throws StorageException {
		List<RepositoryChangeEntry> result = new ArrayList<>();
		for (byte[] value : store.getEntriesStartingWith(FILE_KEY_PREFIX).getSecondList()) {
			result.add(StorageUtils.deserialize(value));
		}
		return result;
	}

	/** Removes the entries of the rolled back commits. */
	@Override
	public void performRollback(SequencedSet<CommitDescriptor> commits, UUID rollbackId) throws StorageException {
		for (CommitDescriptor commit : commits) {
			String prefix = makeCommitKeyPrefix(commit);
			List<String> keys = Collections.synchronizedList(new ArrayList<>());
			store.scanKeys(prefix, (key, value) -> {
				String commitKey = new String(key, StandardCharsets.UTF_8);
				keys.add(commitKey);
				keys.add(FILE_KEY_PREFIX + commitKey.substring(prefix.length()));
			});
			store.removeWithStrings(keys);
		}
	}
}
