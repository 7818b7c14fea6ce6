/*
 * Stores, per branch, the timestamp of the first commit containing code, under the key "C" plus
 * the branch name, encoded as a long in bytes. insertCodeCommit writes only when the branch has no
 * entry yet, so the first insert wins even if a later call carries an earlier timestamp; that case
 * is only logged. Rollback deletes entries later than the branch's rollback timestamp, so a later
 * insert can set them again. The full mapping is rebuilt by scanning all keys with the prefix.
 */
package com.melnevo.index.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IBranchTimestampRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

@Index(name = FirstCodeCommitIndex.NAME, options = EStorageOption.COMMIT_ISOLATED, valueClasses = {
		String.class })
public class FirstCodeCommitIndex extends IndexBase implements IProjectIndex, IBranchTimestampRollbackableIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String NAME = "first-code-commit";

	/**
	 * Per branch key prefix for storing timestamps of first commits containing code.
	 */
	private static final String CODE_KEY_PREFIX = "C";

	public FirstCodeCommitIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the timestamp of the first commit on the given branch which contains
	 * code, if available.
	 */
	public OptionalLong getFirstCodeTimestamp(String branchName) throws StorageException {
		// The key is the prefix followed by the branch name, for example "Cmain" for branch
		// "main".
		return ByteArrayUtils.byteArrayToOptionalLong(store.getWithString(CODE_KEY_PREFIX + branchName));
	}

	/**
	 * Returns the mapping from branch names to timestamp of first code commit on
	 * each branch.
	 */
	public Map<String, Long> getBranchToFirstCodeCommitMapping() throws StorageException {
		Map<String, Long> branchToFirstCodeCommitMapping = new HashMap<>();
		// The scan visits all keys starting with "C", and stripPrefix turns each key back into its
		// branch name.
		store.scan(CODE_KEY_PREFIX, (key, value) -> {
			long timestamp = ByteArrayUtils.byteArrayToLong(value);
			String branchName = StringUtils.stripPrefix(StringUtils.bytesToString(key), CODE_KEY_PREFIX);
			// Puts are synchronized because HashMap does not tolerate concurrent writes, which
			// keeps the callback correct if the scan runs it from several threads.
			synchronized (branchToFirstCodeCommitMapping) {
				branchToFirstCodeCommitMapping.put(branchName, timestamp);
			}
		});
		return branchToFirstCodeCommitMapping;
	}

	/** Inserts the timestamp of the first commit that contains code */
	public boolean insertCodeCommit(CommitDescriptor commit) throws StorageException {
		OptionalLong currentTimestamp = getFirstCodeTimestamp(commit.getBranchName());
		if (currentTimestamp.isPresent()) {
			// An earlier timestamp arriving late is only logged; the stored value is kept.
			if (currentTimestamp.getAsLong() > commit.getTimestamp()) {
				LOGGER.warn(
						"Expected first inserted value to be the smallest one! Tried to insert {}, but already had timestamp {}",
						commit, currentTimestamp.getAsLong());
			}

			// false means nothing was written, whether the stored timestamp is earlier, equal or
			// later.
			return false;
		}

		store.putWithString(CODE_KEY_PREFIX + commit.getBranchName(), ByteArrayUtils.longToByteArray(commit.getTimestamp()));

		return true;
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		// Copying the keys into a list fixes their order, and the loop below relies on the fetched
		// values coming back in the same order as these keys.
		List<String> branchNames = new ArrayList<>(timestampByBranch.keySet());

		List<OptionalLong> codeTimestampValues = CollectionUtils.map(
				store.getWithStrings(CollectionUtils.map(branchNames, name -> CODE_KEY_PREFIX + name)),
				ByteArrayUtils::byteArrayToOptionalLong);
		List<String> keysToDelete = new ArrayList<>();

		for (int i = 0; i < branchNames.size(); i++) {
			String branchName = branchNames.get(i);

			// Only strictly later entries are removed: rolling back to 500 deletes a stored 600
			// but keeps 500, and branches without an entry are left alone.
			if (codeTimestampValues.get(i).isPresent()
					&& codeTimestampValues.get(i).getAsLong() > timestampByBranch.get(branchName)) {
				keysToDelete.add(CODE_KEY_PREFIX + branchName);
			}
		}
		// The remove call is skipped when no entry needs deleting.
		if (!keysToDelete.isEmpty()) {
			store.removeWithStrings(keysToDelete);
		}
	}

}
