package com.melnevo.index.repository.git.github.index;

import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Stores payloads that our Melnevo GitHub App received from GitHub in order to
 * not require additional API calls when fetching data like pull requests.
 */
@Index(name = "github-webhook-payloads", options = {
        EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED
}, valueClasses = {
        byte[].class
})
public class GitHubWebhookPayloadIndex implements IProjectIndex {

	// The three delegate indexes share one store; each gets its own key prefix so pull requests,
	// check runs and commit statuses never overwrite each other's entries.
	private final ValueIndex<GitHubPullRequest> mergeRequestDelegateIndex;
	private final ValueIndex<HashSet<CheckRun>> checkRunDelegateIndex;
	private final ValueIndex<HashSet<GitHubCommitStatus>> commitStatusDelegateIndex;

	private static final String MERGE_REQUESTS_PREFIX = "mr";
	private static final String CHECK_RUNS_PREFIX = "cr";
	private static final String COMMIT_STATUS_PREFIX = "cs";

	// Each delegate sees only the keys under its prefix. Changing a prefix makes previously stored
	// entries of that kind unreachable.
	public GitHubWebhookPayloadIndex(IStore store) {
		this.mergeRequestDelegateIndex = ValueIndex.forSerializable(new DelegatingPartitionStore(store,
				MERGE_REQUESTS_PREFIX));
		this.checkRunDelegateIndex = ValueIndex.forSerializable(new DelegatingPartitionStore(store,
				CHECK_RUNS_PREFIX));
		this.commitStatusDelegateIndex = ValueIndex.forSerializable(new DelegatingPartitionStore(store,
				COMMIT_STATUS_PREFIX));
	}

	/**
	 * Stores the given pull request in this index.
	 */
	public void addPullRequestFromPayload(MergeRequestIdentifier identifier, GitHubPullRequest pullRequest) throws StorageException {
		mergeRequestDelegateIndex.setValue(createMergeRequestKey(identifier), pullRequest);
	}

	/**
	 * Stores the given pull requests in this index.
	 */
	public void addPullRequestsFromPayload(String repositoryName, List<GitHubPullRequest> pullRequests) throws StorageException {
		// Each entry uses the same key format as the single-pull-request method, so a later single
		// add for the same repository and number overwrites it.
		PairList<String, GitHubPullRequest> values = pullRequests.stream()
				.collect(PairList.toPairList(
						pr -> createMergeRequestKey(new MergeRequestIdentifier(repositoryName, pr.number())),
						Function.identity()
				));
		mergeRequestDelegateIndex.setValues(values);
	}

	/**
	 * Stores the given check run in this index.
	 */
	public void addCheckRunFromPayload(String headCommitSha, CheckRun checkRun) throws StorageException {
		addCheckRunsToDelegateIndex(headCommitSha, List.of(checkRun));
	}

	/**
	 * Stores the given check runs in this index.
	 */
	public void addCheckRunsFromPayload(String headCommitSha, List<CheckRun> checkRuns) throws StorageException {
		addCheckRunsToDelegateIndex(headCommitSha, checkRuns);
	}

	// The check-run and commit-status methods merge new items into what is already stored for the
	// commit rather than replacing the whole set.
	private void addCheckRunsToDelegateIndex(String headCommitSha, List<CheckRun> items) throws StorageException {
		addItemsToDelegateIndex(headCommitSha, items, checkRunDelegateIndex, GitHubWebhookPayloadIndex::createCheckRunKey);
	}

	// Check runs count as the same entry when name and head SHA match, so a newer run with the
	// same name replaces the older one.
	private static int createCheckRunKey(CheckRun checkRun) {
		return Objects.hash(checkRun.name(), checkRun.headSha());
	}

	/**
	 * Stores the given commit status in this index.
	 */
	public void addCommitStatusFromPayload(String headCommitSha, GitHubCommitStatus commitStatus) throws StorageException {
		addCommitStatusesToDelegateIndex(headCommitSha, List.of(commitStatus));
	}

	/**
	 * Stores the given commit statuses in this index.
	 */
	public void addCommitStatusesFromPayload(String headCommitSha, List<GitHubCommitStatus> commitStatus) throws StorageException {
		addCommitStatusesToDelegateIndex(headCommitSha, commitStatus);
	}

	private void addCommitStatusesToDelegateIndex(String headCommitSha, List<GitHubCommitStatus> items) throws StorageException {
		addItemsToDelegateIndex(headCommitSha, items, commitStatusDelegateIndex,
				GitHubWebhookPayloadIndex::createCommitStatusKey);
	}

	// Commit statuses are keyed by context alone, so the latest status per context wins.
	private static int createCommitStatusKey(GitHubCommitStatus commitStatus) {
		return Objects.hash(commitStatus.context());
	}

	// This is a read-modify-write over the whole set stored for the commit. Stored items are keyed
	// by the generator, and incoming items overwrite those with equal keys. For example, stored
	// {build, lint} plus incoming {build'} gives {build', lint}. An empty item list rewrites the
	// stored set unchanged. A commit with nothing stored starts from an empty set.
	private static <T> void addItemsToDelegateIndex(String headCommitSha, List<T> items, ValueIndex<HashSet<T>> delegateIndex, Function<T, Integer> keyGenerator) throws StorageException {
		Set<T> existingValues = Objects.requireNonNullElseGet(delegateIndex.getValue(headCommitSha), Collections::emptySet);
		Map<Integer, T> updatedValues = existingValues.stream()
				.collect(Collectors.toMap(keyGenerator, Function.identity()));
		items.forEach(item -> updatedValues.put(keyGenerator.apply(item), item));
		delegateIndex.setValue(headCommitSha, new HashSet<>(updatedValues.values()));
	}

	/**
	 * @return the pull request for the given repository identifier and pull request number. Returns
	 * null if no such pull request could be found.
	 */
	public @Nullable GitHubPullRequest getPullRequest(MergeRequestIdentifier identifier) throws StorageException {
		return this.mergeRequestDelegateIndex.getValue(createMergeRequestKey(identifier));
	}

	/**
	 * @return the check runs for the given commit SHA. Returns
	 * an empty set if no such check run could be found.
	 */
	public @NonNull Set<CheckRun> getCheckRuns(String headCommitSha) throws StorageException {
		// The result is a new set, so callers can modify it without touching the stored instance.
		HashSet<CheckRun> checkRuns = this.checkRunDelegateIndex.getValue(headCommitSha);
		if (checkRuns == null) {
			return Collections.emptySet();
		}
		return new HashSet<>(checkRuns);
	}

	/**
	 * @return the commit statuses for the given commit SHA. Returns
	 * an empty set if no such commit status could be found.
	 */
	public @NonNull Set<GitHubCommitStatus> getCommitStatuses(String headCommitSha) throws StorageException {
		HashSet<GitHubCommitStatus> commitStatuses = this.commitStatusDelegateIndex.getValue(headCommitSha);
		if (commitStatuses == null) {
			return Collections.emptySet();
		}
		return new HashSet<>(commitStatuses);
	}

	// A key looks like "<sanitized repository name>#42". It must be built the same way for writes
	// and reads, or lookups miss.
	private static String createMergeRequestKey(MergeRequestIdentifier identifier) {
		return MergeRequestIndex.sanitizeRepositoryName(identifier.repositoryName()) + "#" + identifier.id();
	}
}
