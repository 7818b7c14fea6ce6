package org.solmerio.engine.index.repository;

import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This index maps repository commits to issue IDs and vice versa.
 */
@Index(name = RepositoryCommitIssueMappingIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class RepositoryCommitIssueMappingIndex extends
		RepositoryCommitMappingIndexBase implements IProjectIndex {

	/** The name under which the index is registered. */
	public static final String INDEX_NAME = "repository-commit-by-issue";

	/** The prefix used for keys for the first and last commit per issue */
	private static final byte[] FIRST_LAST_COMMIT_KEY_PREFIX = new byte[] { "f"
			.getBytes()[0] };

	/** Constructor. */
	public RepositoryCommitIssueMappingIndex(IStore store) {
		super(store);
	}

	/**
	 * Calculates an index key for the first and last commit of an issue
	 * id/key/name.
	 */
	private static byte[] makeFirstLastCommitKey(String id) {
		// Concatenate the unique prefix with the id. This allows us to apply
		// changes in the mapping based on an issue commit list and allows the
		// same key for multiple (i.e. issue name/key/id-based) mappings.
		return ByteArrayUtils.concat(FIRST_LAST_COMMIT_KEY_PREFIX,
				StringUtils.stringToBytes(id));
	}

	/**
	 * Returns a list of all commits that include changes for a given
	 * issue-ID/-name.
	 * 
	 * @see RepositoryCommitMappingIndexBase#getCommitsForId(String)
	 */
	public List<CommitDescriptor> getCommitsForIssue(String issue)
			throws StorageException {
		return getCommitsForId(issue);
	}

	/**
	 * Returns the commits for a set of issues.
	 * 
	 * @see RepositoryCommitMappingIndexBase#getCommitsForIds(List)
	 */
	public SetMap<MelnevoIssueId, CommitDescriptor> getCommitsForIssues(
			List<MelnevoIssueId> issues) throws StorageException {
		// The index stores the issues by their internal id.
		return getCommitsForIds(CollectionUtils.map(issues, MelnevoIssueId::getInternalId))
				.mapKeys(MelnevoIssueId::fromInternalId);
	}

	/**
	 * Returns a list of all issue names related to a commit
	 * 
	 * @see RepositoryCommitMappingIndexBase#getIdsForCommit(CommitDescriptor)
	 */
	public List<String> getIssuesForCommit(CommitDescriptor commit)
			throws StorageException {
		return getIdsForCommit(commit);
	}

	/**
	 * Returns for a list of commits a list of related issue IDs for each commit
	 * in the input.
	 * 
	 * @see RepositoryCommitMappingIndexBase#getIdsForCommits(List)
	 */
	public List<List<String>> getIssuesForCommits(List<CommitDescriptor> commits)
			throws StorageException {
		return getIdsForCommits(commits);
	}

	/**
	 * Stores the given first and last commit for each issue, replacing values
	 * already in the store.
	 * 
	 * @param issueCommitMap
	 *            A map from issues to their first and last commit.
	 */
	public void storeFirstAndLastCommitForIssues(
			Map<String, FirstLastCommit> issueCommitMap) throws StorageException {
		// All entries go to the store in one batch, overwriting values stored under the same keys.
		// An empty map results in an empty put.
		PairList<byte[], byte[]> values = new PairList<>();

		for (Map.Entry<String, FirstLastCommit> entry : issueCommitMap.entrySet()) {
			// The key is the bytes of "f" followed by the bytes of the id. For "ABC-1" that is the
			// prefix byte followed by the bytes of "ABC-1".
			values.add(makeFirstLastCommitKey(entry.getKey()),
					StorageUtils.serialize(entry.getValue()));
		}
		store.put(values);
	}

	/**
	 * Returns the first and last commit for the given issue, or an empty Optional if no
	 * commit was found.
	 */
	public Optional<FirstLastCommit> getFirstAndLastCommitForIssue(
			String issueId) throws StorageException {
		// Looks up a single issue. A null element for an unknown issue turns into an empty
		// Optional.
		return Optional.ofNullable(getFirstAndLastCommitsForIssues(
				Collections.singletonList(issueId)).get(0));
	}

	/**
	 * Returns the first and last commits for a list of given issue IDs. The result list will contain the first and
	 * last commits of
	 * the single issue IDs in the same order as the input list, but may contain
	 * null values for issues not found.
	 */
	public List<FirstLastCommit> getFirstAndLastCommitsForIssues(
			List<String> issueIds) throws StorageException {
		// Keys are built in input order, so result elements line up by position with issueIds.
		List<byte[]> keys = CollectionUtils.map(issueIds,
				RepositoryCommitIssueMappingIndex::makeFirstLastCommitKey);
		List<byte[]> rawValues = store.get(keys);
		List<FirstLastCommit> firstAndLastCommits = new ArrayList<>();
		for (byte[] value : rawValues) {
			// Values are expected to be serialized FirstLastCommit objects as written by
			// storeFirstAndLastCommitForIssues.
			firstAndLastCommits.add((FirstLastCommit) StorageUtils.deserialize(value));
		}
		return firstAndLastCommits;
	}
}
