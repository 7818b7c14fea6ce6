package com.melnevo.index.repository.git;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the commit each branch of a git repository points to, as seen in the last synchronization. The store is
 * branched, so the pointers can also be read as they were at an earlier time (all on the pseudo branch
 * {@link #POINTER_BRANCH}).
 */
@Index(name = GitBranchPointerIndex.PLACEHOLDER, options = EStorageOption.BRANCHED)
public class GitBranchPointerIndex extends ProjectIndexWithDynamicNameBase {

	/** The index name to be replaced with the actual index name. */
	public static final String PLACEHOLDER = "git-branch-pointers-placeholder";

	/** The branch of the history under which the pointers are written. */
	public static final String POINTER_BRANCH = "d";

	/** Constructor. */
	public GitBranchPointerIndex(IStore store) {
		super(store);
	}

	/** @see IProjectIndexWithDynamicName#createIndexName(String, String) */
	public static String createIndexName(String connectorIdentifier) {
		return IProjectIndexWithDynamicName.createIndexName(connectorIdentifier, PLACEHOLDER);
	}

	/** Replaces the stored branch pointers with the given mapping from branch names to commit hashes. */
	public void storeBranchPointerLookup(Map<String, String> commitsByBranch) throws StorageException {
		store.removeByPrefix("");
		PairList<String, byte[]> keysValues = new PairList<>();
		commitsByBranch.forEach(
				(branch, commit) -> keysValues.add(branch, commit.getBytes(StandardCharsets.UTF_8)));
		store.putWithStrings(keysValues);
	}

	/** Returns the commit hash the given branch points to or null if the branch is unknown. */
	public @Nullable String getCommitForBranchPointer(String branchName) throws StorageException {
		byte[] value = store.getWithString(branchName);
		if (value == null) {
			return null;
		}
		return new String(value, StandardCharsets.UTF_8);
	}
}
