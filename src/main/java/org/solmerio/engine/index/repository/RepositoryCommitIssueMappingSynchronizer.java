package org.solmerio.engine.index.repository;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.wia.MelnevoIssueId;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.CommitDescriptor;
import com.melnevo.index.repository.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Mapping synchronizer for issue IDs and related commits.
 */
public class RepositoryCommitIssueMappingSynchronizer extends
		RepositoryCommitMappingSynchronizerBase {

	/** The pattern for the issue id inside the commit messages. */
	public static final String ISSUE_IN_COMMIT_PATTERN_PARAMETER = "issue-in-commit-pattern";

	/** The pattern for the issue id inside a branch name . */
	public static final String ISSUE_IN_BRANCH_PATTERN_PARAMETER = "issue-in-branch-pattern";

	/**
	 * A rule to transform issue ids found in commit messages. Will be applied
	 * to each issue id detected in a commit.
	 * <p>
	 * Note: This only applies to issue IDs extracted from commit messages, not
	 * from the branch name! If you want transformations on ids of both types
	 * you have to configure both transformations separately.
	 *
	 * @see #ISSUE_ID_BRANCH_RENAME_RULE_PARAMETER
	 */
	public static final String ISSUE_ID_COMMIT_RENAME_RULE_PARAMETER = "issue-id-commit-rename-rule";

	/**
	 * A rule to transform issue ids found in branches. Will be applied to each
	 * issue id detected in a branch name.
	 * <p>
	 * Note: This only applies to issue IDs extracted from branch names, not
	 * from the commit messages! If you want transformations on ids of both
	 * types you have to configure both transformations separately.
	 *
	 * @see #ISSUE_ID_COMMIT_RENAME_RULE_PARAMETER
	 */
	public static final String ISSUE_ID_BRANCH_RENAME_RULE_PARAMETER = "issue-id-branch-rename-rule";

	/** The index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryCommitIssueMappingIndex changeByIssueIndex;

	/** The commit descriptor index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	/** The connector whose issues the IDs name; the index stores them as its internal issue IDs. */
	@StepParameter("connector-id")
	private String connectorId;

	/** The pattern and {@link #issueIdCommitRenameRules} to extract issue Ids. */
	@StepParameter(value = ISSUE_IN_COMMIT_PATTERN_PARAMETER, optional = true)
	private String issueInCommitPattern;

	/** The pattern and {@link #issueIdBranchRenameRules} to extract issue Ids. */
	@StepParameter(value = ISSUE_IN_BRANCH_PATTERN_PARAMETER, optional = true)
	private String issueInBranchPattern;

	/** The rules to transform/rename issue IDs. */
	@StepParameter(value = ISSUE_ID_COMMIT_RENAME_RULE_PARAMETER, optional = true)
	private final PairList<String, String> issueIdCommitRenameRules = new PairList<>();

	/**
	 * Compiled lazily from the rules in the {@link #issueIdCommitRenameRules}
	 * list.
	 */
	private PairList<Pattern, String> compiledIssueIdCommitRenameRules;

	/** The rules to transform/rename issue IDs. */
	@StepParameter(value = ISSUE_ID_BRANCH_RENAME_RULE_PARAMETER, optional = true)
	private final PairList<String, String> issueIdBranchRenameRules = new PairList<>();

	/**
	 * Compiled lazily from the rules in the {@link #issueIdBranchRenameRules}
	 * list.
	 */
	private PairList<Pattern, String> compiledIssueIdBranchRenameRules;

	/** {@inheritDoc} */
	@Override
	protected void processMapping(SetMap<CommitDescriptor, String> newCommitsToIds)
			throws StorageException {
		// First and last commits are updated before the base class processes the mapping. A
		// StorageException here stops before that processing.
		storeFirstAndLastCommitForIssues(newCommitsToIds, changeByIssueIndex,
				commitDescriptorIndex);
		super.processMapping(newCommitsToIds);
	}

	/**
	 * Stores the first and last commit of the input for each id. For the first
	 * commit only commits before the first commit already in the store are
	 * considered. For the last commit only commits not before the last commit
	 * already in the store are considered.
	 *
	 * @param newCommitsToIds
	 *            The new commits mapped to their issue ids.
	 * @param changeByIssueIndex
	 *            The issue index.
	 * @param commitDescriptorIndex
	 *            The commit descriptor index.
	 */
	@VisibleForTesting
	static void storeFirstAndLastCommitForIssues(
			SetMap<CommitDescriptor, String> newCommitsToIds,
			RepositoryCommitIssueMappingIndex changeByIssueIndex,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		// Inverted so the new commits of each issue can be looked up by issue id.
		SetMap<String, CommitDescriptor> newIdsToCommits = newCommitsToIds
				.invert();
		List<String> allIssueIds = new ArrayList<>(newCommitsToIds.getValues());
		// Zipping relies on the index returning results in the order of allIssueIds, with null for
		// issues not yet stored.
		Map<String, FirstLastCommit> idsAndCommits = PairList.zip(allIssueIds,
				changeByIssueIndex.getFirstAndLastCommitsForIssues(allIssueIds))
				.toMap();

		Map<String, FirstLastCommit> newValuesToStore = new HashMap<>();
		// contains all known merges to any branch to avoid multiple expensive
		// queries for the same commit
		Set<CommitDescriptor> knownMergesCache = new HashSet<>();
		for (Map.Entry<String, FirstLastCommit> idAndCommit : idsAndCommits
				.entrySet()) {
			Set<CommitDescriptor> newCommitsForIssue = newIdsToCommits
					.getCollection(idAndCommit.getKey());
			FirstLastCommit existingFirstLast = idAndCommit.getValue();

			FirstLastCommit newFirstLastCommit = FirstLastCommit
					.extractFromList(newCommitsForIssue);
			if (newFirstLastCommit == null) {
				// This only happens if the commit list is empty. Such a case
				// should not occur but there is nothing to do anyway.
				continue;
			}

			// Without a stored value there is nothing to compare against, so the new first and
			// last are stored as they are.
			if (existingFirstLast == null) {
				// issue not yet known in storage, just store the first and last
				// for the current commit list
				newValuesToStore
						.put(idAndCommit.getKey(), newFirstLastCommit);
				continue;
			}

			Optional<FirstLastCommit> firstLastCommitToStore = determineFirstLastCommit(
					existingFirstLast, newFirstLastCommit, knownMergesCache,
					commitDescriptorIndex);
			// An empty result means the stored value stays valid and is not rewritten.
			firstLastCommitToStore.ifPresent(firstLastCommit -> newValuesToStore
					.put(idAndCommit.getKey(), firstLastCommit));
		}

		// Only issues whose values changed are written, all in one batch.
		changeByIssueIndex.storeFirstAndLastCommitForIssues(newValuesToStore);
	}

	/**
	 * Returns a updated FirstLastCommit object containing the commits from both
	 * inputs considering any merge on the potential new last commit, or an
	 * empty Optional if the existing commits remain valid.
	 * 
	 * @param knownMergeCommits
	 *            Cache of commits known to be merge commits, extended by this
	 *            method.
	 */
	private static Optional<FirstLastCommit> determineFirstLastCommit(
			FirstLastCommit existingFirstLast,
			FirstLastCommit newFirstLastCommit,
			Set<CommitDescriptor> knownMergeCommits,
			CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		// First uses a strict comparison, so a tie keeps the stored first commit. Last uses >=, so
		// a tie replaces the stored last commit. Example: stored 100/200 and new 100/200 gives the
		// same first and the new last at 200.
		boolean hasNewFirstCommit = newFirstLastCommit.firstCommit
				.getTimestamp() < existingFirstLast.firstCommit.getTimestamp();
		boolean hasNewLastCommit = newFirstLastCommit.lastCommit.getTimestamp() >= existingFirstLast.lastCommit
				.getTimestamp();
		if (!hasNewFirstCommit && !hasNewLastCommit) {
			// both old commits are still valid, store is already up to date
			return Optional.empty();
		}

		CommitDescriptor newFirstCommit = existingFirstLast.firstCommit;
		if (hasNewFirstCommit) {
			newFirstCommit = newFirstLastCommit.firstCommit;
		}

		CommitDescriptor newLastCommit = existingFirstLast.lastCommit;
		if (hasNewLastCommit) {
			newLastCommit = newFirstLastCommit.lastCommit;

			// The cache is checked before querying the index. Only merge commits are cached, so a
			// non-merge commit shared by several issues is looked up once per issue.
			if (knownMergeCommits.contains(newFirstLastCommit.lastCommit)
					|| commitDescriptorIndex
							.getCommit(newFirstLastCommit.lastCommit)
							.isMergeCommit()) {
				// the last commit is a merge commit, so only its timestamp is
				// taken over while the branch of the existing last commit is
				// kept
				knownMergeCommits.add(newFirstLastCommit.lastCommit);
				// Example: stored last ("feature", 200) and new merge last ("master", 300) yield
				// ("feature", 300).
				newLastCommit = new CommitDescriptor(
						existingFirstLast.lastCommit.getBranchName(),
						newLastCommit.getTimestamp());
			}
		}

		return Optional.of(new FirstLastCommit(newFirstCommit, newLastCommit));
	}

	/** {@inheritDoc} */
	@Override
	protected RepositoryCommitMappingIndexBase getIndex() {
		return changeByIssueIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected Pattern getPattern() {
		return Pattern.compile(issueInCommitPattern);
	}

	/** {@inheritDoc} */
	@Override
	protected String transform(String id) {
		// Rules are compiled on first use and then reused. Later changes to
		// issueIdCommitRenameRules have no effect after that.
		if (compiledIssueIdCommitRenameRules == null) {
			compiledIssueIdCommitRenameRules = issueIdCommitRenameRules
					.mapFirst(renameRule -> Pattern.compile(renameRule));
		}
		return new MelnevoIssueId(connectorId, StringUtils.applyAllReplacements(id,
				compiledIssueIdCommitRenameRules)).getInternalId();
	}

	/** Transform the input based on {@link #issueIdBranchRenameRules}. */
	private String transformInBranchName(String id) {
		if (compiledIssueIdBranchRenameRules == null) {
			compiledIssueIdBranchRenameRules = issueIdBranchRenameRules
					.mapFirst(renameRule -> Pattern.compile(renameRule));
		}
		return new MelnevoIssueId(connectorId, StringUtils.applyAllReplacements(id,
				compiledIssueIdBranchRenameRules)).getInternalId();
	}

	/** {@inheritDoc} */
	@Override
	public void processDelta(List<CommitDescriptor> commits,
			List<RepositoryLogEntry> logEntries) throws SolmeRioException {

		SetMap<CommitDescriptor, String> commitsToIds = new SetMap<>();

		// Both patterns are optional, and ids from message and branch name end up in one SetMap.
		// With neither pattern set the mapping stays empty but is still processed.
		if (!StringUtils.isEmpty(issueInCommitPattern)) {
			commitsToIds.addAll(mapCommitsToIssueIds(logEntries,
					Pattern.compile(issueInCommitPattern)));
		}

		if (!StringUtils.isEmpty(issueInBranchPattern)) {
			commitsToIds.addAll(mapCommitsToIssueIdsUsingBranchName(logEntries,
					Pattern.compile(issueInBranchPattern)));
		}

		processMapping(commitsToIds);
	}

	/**
	 * Maps commits to issue ids based on information in the branch name of the
	 * commit.
	 */
	private SetMap<CommitDescriptor, String> mapCommitsToIssueIdsUsingBranchName(
			Collection<RepositoryLogEntry> logEntries, Pattern pattern) {
		SetMap<CommitDescriptor, String> commitsToIds = new SetMap<>();
		// this performs the same steps as mapCommitsToIssueIds() before
		// it maps the information found in the branch name and not in
		// the commit message
		for (RepositoryLogEntry entry : logEntries) {
			String branchName = entry.getCommit().getBranchName();

			// Commits without a branch name cannot give an id from the branch and are skipped.
			if (StringUtils.isEmpty(branchName)) {
				// no branch name, just skip the commit/log entry
				continue;
			}

			Matcher matcher = pattern.matcher(branchName);
			// Every match in the branch name is used, not only the first, and each captured group
			// maps the commit to one id.
			while (matcher.find()) {
				for (String capturedGroup : getCapturedGroups(matcher)) {

					// apply transformation
					String transformedCapturedGroup = transformInBranchName(capturedGroup);

					// map the commit to the id found in the branch name
					commitsToIds.add(entry.getCommit(), transformedCapturedGroup);
				}
			}
		}

		return commitsToIds;
	}
}
