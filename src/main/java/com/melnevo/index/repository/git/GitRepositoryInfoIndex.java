package com.melnevo.index.repository.git;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores information about the git repository of one connector that must survive between analysis runs: the branch
 * labels of the commits, the previous default branch name, the root revision of the initial default branch, failed
 * fetches and whether a debug dump was requested.
 */
@Index(name = GitRepositoryInfoIndex.PLACEHOLDER, options = EStorageOption.NO_ROLLBACK)
public class GitRepositoryInfoIndex extends ProjectIndexWithDynamicNameBase {

	/** The index name to be replaced with the actual index name. */
	public static final String PLACEHOLDER = "git-repository-infos-placeholder";

	/** Prefix of the keys mapping commit names to branch names. */
	private static final String BRANCH_KEY_PREFIX = "branch:";

	/** Prefix of the keys counting failed fetches of a ref. */
	private static final String FAILED_FETCH_KEY_PREFIX = "failed-fetch:";

	private static final String PREVIOUS_DEFAULT_BRANCH_KEY = "previous-default-branch";

	private static final String INITIAL_DEFAULT_BRANCH_ROOT_KEY = "initial-default-branch-root";

	private static final String DEBUG_DUMP_REQUESTED_KEY = "debug-dump-requested";

	/** Constructor. */
	public GitRepositoryInfoIndex(IStore store) {
		super(store);
	}

	/** @see IProjectIndexWithDynamicName#createIndexName(String, String) */
	public static String createIndexName(String connectorId) {
		return IProjectIndexWithDynamicName.createIndexName(connectorId, PLACEHOLDER);
	}

	/** Removes all information. */
	public void clearStore() throws StorageException {
		StorageUtils.clearStore(store);
	}

	/** Returns the default branch name of the previous run, if any. */
	public Optional<String> getPreviousDefaultBranchName() throws StorageException {
		return getString(PREVIOUS_DEFAULT_BRANCH_KEY);
	}

	/** Stores the default branch name of the current run. */
	public void setPreviousDefaultBranchName(String defaultBranchName) throws StorageException {
		putString(PREVIOUS_DEFAULT_BRANCH_KEY, defaultBranchName);
	}

	/** Returns the root revision of the default branch as it was first analyzed, if stored. */
	public Optional<String> getInitialDefaultBranchRootRevision() throws StorageException {
		return getString(INITIAL_DEFAULT_BRANCH_ROOT_KEY);
	}

	/** Stores the root revision of the default branch as it was first analyzed. */
	public void storeInitialDefaultBranchRootRevision(String revision) throws StorageException {
		putString(INITIAL_DEFAULT_BRANCH_ROOT_KEY, revision);
	}

	/** Forgets the root revision of the initial default branch. */
	public void resetInitialDefaultBranchRootRevision() throws StorageException {
		store.removeWithString(INITIAL_DEFAULT_BRANCH_ROOT_KEY);
	}

	/** Returns whether a debug dump of the repository was requested. */
	public boolean isDebugDumpRequested() throws StorageException {
		return getString(DEBUG_DUMP_REQUESTED_KEY).map(Boolean::parseBoolean).orElse(false);
	}

	/** Requests (or clears the request for) a debug dump of the repository. */
	public void setDebugDumpRequested(boolean requested) throws StorageException {
		putString(DEBUG_DUMP_REQUESTED_KEY, Boolean.toString(requested));
	}

	/** Returns a modifiable copy of the stored branch label of each commit, keyed by commit name. */
	public Map<String, String> getBranchNamesByCommitName() throws StorageException {
		Map<String, String> result = new HashMap<>();
		for (Pair<byte[], byte[]> entry : store.getEntriesStartingWith(BRANCH_KEY_PREFIX)) {
			result.put(new String(entry.getFirst(), StandardCharsets.UTF_8).substring(BRANCH_KEY_PREFIX.length()),
					new String(entry.getSecond(), StandardCharsets.UTF_8));
		}
		return result;
	}

	/** Replaces the stored branch labels of the commits with the given ones. */
	public void persistBranchNamesByCommitName(Map<String, String> branchNamesByCommitName) throws StorageException {
		store.removeByPrefix(BRANCH_KEY_PREFIX);
		PairList<String, byte[]> keysValues = new PairList<>();
		branchNamesByCommitName.forEach((commit, branch) -> keysValues.add(BRANCH_KEY_PREFIX + commit,
				branch.getBytes(StandardCharsets.UTF_8)));
		store.putWithStrings(keysValues);
	}

	/** Counts a failed fetch of the given ref. */
	public void storeFailedFetch(String ref) throws StorageException {
		putString(FAILED_FETCH_KEY_PREFIX + ref, Long.toString(getFailedFetchCount(ref) + 1));
	}

	/** Returns the number of failed fetches of the given ref. */
	public long getFailedFetchCount(String ref) throws StorageException {
		return getString(FAILED_FETCH_KEY_PREFIX + ref).map(Long::parseLong).orElse(0L);
	}

	private Optional<String> getString(String key) throws StorageException {
		byte[] value = store.getWithString(key);
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(new String(value, StandardCharsets.UTF_8));
	}

	private void putString(String key, String value) throws StorageException {
		store.putWithString(key, value.getBytes(StandardCharsets.UTF_8));
	}
}
