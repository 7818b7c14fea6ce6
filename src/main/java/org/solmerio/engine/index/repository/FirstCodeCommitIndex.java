package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index which stores, per branch, the timestamp of the first commit which made a code change.
 */
@Index(name = FirstCodeCommitIndex.NAME, options = EStorageOption.COMMIT_ISOLATED)
public class FirstCodeCommitIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** Logger instance */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Index name */
	public static final String NAME = "first-code-commit";

	/** Key prefix for the first code commit timestamp of a branch */
	private static final String CODE_KEY_PREFIX = "C";

	/** Constructor */
	public FirstCodeCommitIndex(IStore store) {
		super(store);
	}

	/**
	 * Get the timestamp of the first code commit stored for the given branch.
	 * <p>
	 * A return value means that we have seen the first code-relevant commit.
	 */
	private OptionalLong getFirstCodeTimestamp(String branchName) throws StorageException {
		// The key is the prefix plus the branch name. An empty result means no code commit has
		// been stored for that branch yet.
		return ByteArrayUtils.byteArrayToOptionalLong(store.getWithString(CODE_KEY_PREFIX + branchName));
	}

	/** Returns a map from branch name to a timestamp of the first commit which makes a code-change for that branch. */
	public Map<String, Long> getBranchToFirstCodeCommitMapping() throws StorageException {
		// the scan callback may be invoked from several threads, so access to the map is synchronized
		Map<String, Long> branchToFirstCodeCommitMapping = new HashMap<>();
		// The scan covers every key starting with the prefix, so each stored branch entry is read
		// once.
		store.scan(CODE_KEY_PREFIX, (key, value) -> {
			long timestamp = ByteArrayUtils.byteArrayToLong(value);
			// Stripping the prefix gives back the branch name, e.g. key "Cmain" yields "main".
			String branchName = StringUtils.stripPrefix(StringUtils.bytesToString(key), CODE_KEY_PREFIX);

			synchronized (branchToFirstCodeCommitMapping) {
				branchToFirstCodeCommitMapping.put(branchName, timestamp);
			}
		});

		return branchToFirstCodeCommitMapping;
	}

	/**
	 * Adds the given commit as a code-commit. The commits are expected to be added chronologically. If a commit is
	 * already stored for the branch, the given commit is ignored, and a warning is logged if it is not newer.
	 * <p>
	 * Returns true iff this was the first code commit for that branch and thus a new branch entry was inserted.
	 */
	public boolean insertCodeCommit(CommitDescriptor commit) throws StorageException {
		// An existing entry is never overwritten. The first stored timestamp stays until a
		// rollback removes it.
		OptionalLong currentTimestamp = getFirstCodeTimestamp(commit.getBranchName());
		if (currentTimestamp.isPresent()) {
			// An equal timestamp also triggers the warning, because only a strictly newer commit
			// fits chronological insertion. A newer commit is ignored without a warning.
			if (currentTimestamp.getAsLong() >= commit.getTimestamp()) {
				LOGGER.warn("Expected first inserted value to be the smallest one! Tried to insert "
						+ commit.toServiceCallFormat() + ", but already had timestamp " + currentTimestamp.getAsLong());
			}
			return false;
		}
		// we have no commit yet for that branch? Store the timestamp as the earliest commit we encountered
		store.putWithString(CODE_KEY_PREFIX + commit.getBranchName(), ByteArrayUtils.longToByteArray(commit.getTimestamp()));
		return true;
	}

	/**
	 * Removes the entries of all given branches whose stored first code commit timestamp is after the given rollback
	 * timestamp for that branch.
	 */
	public void performRollback(Map<String, Long> timestampByBranch) throws StorageException {
		// The keys are copied into a list so that index i matches the i-th value returned by
		// getWithStrings. This relies on values coming back in request order.
		List<String> branchNames = new ArrayList<>(timestampByBranch.keySet());
		List<OptionalLong> codeTimestampValues = CollectionUtils.map(
				store.getWithStrings(CollectionUtils.map(branchNames, name -> CODE_KEY_PREFIX + name)),
				ByteArrayUtils::byteArrayToOptionalLong);

		List<String> keysToDelete = new ArrayList<>();
		for (int i = 0; i < branchNames.size(); i++) {
			String branchName = branchNames.get(i);
			// Branches without a stored entry are skipped. An entry equal to the rollback
			// timestamp is kept; only a strictly later one is removed.
			if (codeTimestampValues.get(i).isPresent()
					&& codeTimestampValues.get(i).getAsLong() > timestampByBranch.get(branchName)) {
				keysToDelete.add(CODE_KEY_PREFIX + branchName);
			}
		}

		// The store call is skipped entirely when there is nothing to delete.
		if (!keysToDelete.isEmpty()) {
			store.removeWithStrings(keysToDelete);
		}
	}

}
