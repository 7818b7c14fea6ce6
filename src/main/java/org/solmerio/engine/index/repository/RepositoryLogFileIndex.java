package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Storage for {@link RepositoryLogFileEntry} objects.
 * 
 * This index stores log file entries keyed on commit and uniform path.
 */
@Index(name = RepositoryLogFileIndex.INDEX_NAME, options = { EStorageOption.COMMIT_ISOLATED })
public class RepositoryLogFileIndex extends IndexBase implements IRollbackableIndex, IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "repository-log-file";

	/** Separator between branch/timestamp and path in composed key. */
	private static final byte[] PATH_SEPARATOR = new byte[] { 0b0, (byte) 0b11111111, 0b0 };

	/** Constructor. */
	public RepositoryLogFileIndex(IStore store) {
		// Key layout: branch/timestamp key of the commit, then PATH_SEPARATOR, then the path
		// bytes.
		super(store);
	}

	/**
	 * Inserts log file entries into the store. The entries will be indexed by
	 * {@link RepositoryLogFileIndex#makeCommitKey(RepositoryLogFileEntry)}.
	 */
	public void insertEntries(Collection<RepositoryLogFileEntry> entries) throws StorageException {
		PairList<byte[], byte[]> insertions = new PairList<>();
		for (RepositoryLogFileEntry entry : entries) {
			insertions.add(makeCommitKey(entry), StorageUtils.serialize(entry));
		}
		store.put(insertions);
	}

	/** Computes the key for a log file entry. */
	private static byte[] makeCommitKey(RepositoryLogFileEntry entry) {
		return makeKey(entry.getCommit(), entry.getUniformPath().toString());
	}

	/**
	 * Makes a key containing the concatenated commit and path information.
	 * 
	 * Use the resulting key in various queries to this index. This key is a prefix
	 * of the key that {@link #insertEntries} uses.
	 */
	private static byte[] makeKey(CommitDescriptor commit, String path) {
		// Because the path comes last, a shorter path gives a key prefix that matches every longer
		// path starting with it.
		return ByteArrayUtils.concat(commit.toBranchTimestampKey(), PATH_SEPARATOR, StringUtils.stringToBytes(path));
	}

	/**
	 * Makes a key containing the concatenated commit and an empty part.
	 *
	 * Use the resulting key in various queries to this index. This key is a prefix
	 * of the key that {@link #insertEntries} uses.
	 */
	private static byte[] makeKey(CommitDescriptor commit) {
		// The empty path makes a prefix that covers every entry of the commit.
		return makeKey(commit, "");
	}

	/** Returns all entries for the given commits and paths. */
	public List<RepositoryLogFileEntry> getEntriesByCommitsAndPath(List<? extends CommitDescriptor> commits,
			String path) throws StorageException {
		ResultListCallback<RepositoryLogFileEntry> callback = new ResultListCallback<RepositoryLogFileEntry>();
		// Each commit gives one scan prefix, so entries are found for all listed commits at once.
		store.scan(CollectionUtils.map(commits, commit -> makeKey(commit, path)), callback);
		return callback.getResultOrThrowException().stream()
				.filter(entry -> entry.getUniformPath().toString().equals(path)).collect(Collectors.toList());
	}

	/** Returns all commits for which entries exist at the supplied paths */
	public Set<CommitDescriptor> getCommitsWithEntriesAtPaths(List<CommitDescriptor> commits, List<String> paths)
			throws StorageException {

		// One scan key for each commit and path pair: 3 commits and 2 paths give 6 keys.
		List<byte[]> keys = new ArrayList<>(commits.size() * paths.size());
		for (String path : paths) {
			keys.addAll(CollectionUtils.map(commits, commit -> makeKey(commit, path)));
		}

		Set<CommitDescriptor> keysFromStore = new HashSet<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				if (key != null && value != null) {
					// The set is a plain HashSet shared with the callback, so every write is
					// guarded.
					synchronized (keysFromStore) {
						// Only the commit part of the key is kept, so a commit that matches
						// several paths appears once.
						keysFromStore.add(extractCommit(key));
					}
				}
			}
		};

		store.scan(keys, callback);
		// Exceptions raised inside the callback are held until the scan ends and are rethrown
		// here.
		callback.throwCaughtException();

		return keysFromStore;
	}

	/** Returns all entries for the given commit. */
	public List<RepositoryLogFileEntry> getEntriesByCommit(CommitDescriptor commit) throws StorageException {
		ResultListCallback<RepositoryLogFileEntry> callback = new ResultListCallback<RepositoryLogFileEntry>();
		store.scan(makeKey(commit), callback);
		return callback.getResultOrThrowException();
	}

	/** Returns all entries for the given commits. */
	public List<RepositoryLogFileEntry> getEntriesByCommits(Collection<? extends CommitDescriptor> commits)
			throws StorageException {
		List<byte[]> commitsTimestamps = commits.stream().map(RepositoryLogFileIndex::makeKey)
				.collect(Collectors.toList());
		ResultListCallback<RepositoryLogFileEntry> callback = new ResultListCallback<RepositoryLogFileEntry>();
		store.scan(commitsTimestamps, callback);
		return callback.getResultOrThrowException();
	}

	/**
	 * Returns all entries with a repository path that starts with the provided
	 * repository path prefix for the given commit.
	 */
	public List<RepositoryLogFileEntry> getEntriesByCommitAndPath(CommitDescriptor commit, String pathPrefix)
			throws StorageException {
		ResultListCallback<RepositoryLogFileEntry> callback = new ResultListCallback<RepositoryLogFileEntry>();
		store.scan(makeKey(commit, pathPrefix), callback);
		return callback.getResultOrThrowException();
	}

	/** Returns the oldest entry for the given path. */
	public RepositoryLogFileEntry getOldestEntryForPath(List<? extends CommitDescriptor> commits, String path)
			throws StorageException {
		// Collections.min throws NoSuchElementException if no entry is found.
		return Collections.min(getEntriesByCommitsAndPath(commits, path));
	}

	/**
	 * Performs a rollback by removing all keys with timestamps higher than the
	 * given timestamp of their branch.
	 */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {

		// Synchronized because the scan callbacks add to this list.
		List<byte[]> deleteKeys = Collections.synchronizedList(new ArrayList<>());

		for (Map.Entry<String, Long> entry : timestampByBranch.entrySet()) {
			String branchName = entry.getKey();
			// Range bounds are compared as bytes, so each key found is decoded again and deleted
			// only if its own branch and timestamp lie past that branch's rollback point.
			Predicate<byte[]> isValidKey = key -> {
				CommitDescriptor targetCommit = extractCommit(key);
				return timestampByBranch.containsKey(targetCommit.getBranchName())
						&& targetCommit.getTimestamp() > timestampByBranch.get(targetCommit.getBranchName());
			};

			// Collect the keys after the rollback timestamp on this branch
			store.scanKeys(makeKey(new CommitDescriptor(branchName, entry.getValue() + 1)),
					makeKey(new CommitDescriptor(branchName, Long.MAX_VALUE)),
					(key, value) -> {
						if (isValidKey.test(key)) {
							deleteKeys.add(key);
						}
					});
		}

		// Keys are removed only after all scans finish, so no range is changed while it is being
		// read.
		store.remove(deleteKeys);
	}

	/** Loads all entries stored in this repository log file index. */
	/* package */ List<RepositoryLogFileEntry> getAllValues() throws StorageException {
		ResultListCallback<RepositoryLogFileEntry> callback = new ResultListCallback<RepositoryLogFileEntry>();
		// The empty prefix matches every key in this index.
		store.scan("", callback);
		return callback.getResultOrThrowException();
	}

	/**
	 * Extracts the commit reference from the given key
	 * (branch-information/timestamp-information).
	 */
	private static CommitDescriptor extractCommit(byte[] key) {
		// The first occurrence of the separator is taken, so the branch/timestamp part must never
		// contain these bytes.
		int index = ByteArrayUtils.indexOf(PATH_SEPARATOR, key, 0);
		CCSMAssert.isTrue(index >= 0, "Missing path separator in key!");

		byte[] commitPartOfKey = Arrays.copyOfRange(key, 0, index);
		return CommitDescriptor.fromBranchTimestampKey(commitPartOfKey);
	}
}
