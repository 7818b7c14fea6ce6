package com.melnevo.index.repository.git.github.index;

import com.melnevo.index.merge_request.MergeRequestIdentifier;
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

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Index that stores the full latest version of webhook payload data. This index is used to store the state of the
 * current pull requests open to incorporate changes that are received via webhook payloads that do not contain relevant
 * data e.g. check run updates.
 */
@Index(name = "github-webhook-payloads", valueClasses = { byte[].class }, options = {
        EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED
})
public class GitHubWebhookPayloadIndex implements IProjectIndex {

    /** The suffix used to lock the index for updates. */
    private static final String LOCK_SUFFIX = "update";

    /**
     * {@link ValueIndex} that stores the pull requests. These are used independent of individual webhook payloads to
     * store state of pull requests.
     */
    private final ValueIndex<GitHubPullRequest> mergeRequestDelegateIndex;

    /**
     * {@link ValueIndex} that stores the check runs for the HEAD commits of relevant branches. For example, the main
     * branch for push-events.
     */
    private final ValueIndex<HashSet<CheckRun>> checkRunDelegateIndex;

    /** {@link ValueIndex} that stores the commit statuses for a HEAD commit. */
    private final ValueIndex<HashSet<GitHubCommitStatus>> commitStatusDelegateIndex;

    /**
     * Prefix used in {@link DelegatingPartitionStore} to separate {@link GitHubPullRequest} entries in the same
     * underlying store.
     */
    private static final String MERGE_REQUESTS_PREFIX = "mr";

    /**
     * Prefix used in {@link DelegatingPartitionStore} to separate {@link CheckRun} entries in the same underlying
     * store.
     */
    private static final String CHECK_RUNS_PREFIX = "cr";

    /**
     * Prefix used in {@link DelegatingPartitionStore} to separate {@link GitHubCommitStatus} entries in the same
     * underlying store.
     */
    private static final String COMMIT_STATUS_PREFIX = "cs";

    /** Creates a new {@link GitHubWebhookPayloadIndex}. */
    public GitHubWebhookPayloadIndex(IStore store) {
        // All three value indexes share one store; the distinct prefixes keep their keys from
        // colliding, so the prefixes must stay distinct and unchanged for existing data to be
        // found.
        this.mergeRequestDelegateIndex =
                ValueIndex.forSerializable(new DelegatingPartitionStore(store, MERGE_REQUESTS_PREFIX));
        this.checkRunDelegateIndex =
                ValueIndex.forSerializable(new DelegatingPartitionStore(store, CHECK_RUNS_PREFIX));
        this.commitStatusDelegateIndex =
                ValueIndex.forSerializable(new DelegatingPartitionStore(store, COMMIT_STATUS_PREFIX));
    }

    /** Runs the given operation locked. @throws E Raised by the operation. */
    private <E extends Exception> void runLocked(RunnableWithException<E> operation) throws E {
        // One lock on the check-run index guards both check-run and commit-status updates, so
        // these read-modify-write sequences never interleave with each other.
        checkRunDelegateIndex.runLocked(LOCK_SUFFIX, operation);
    }

    /** Stores the pull request in the index. */
    public void storePullRequest(MergeRequestIdentifier identifier, GitHubPullRequest pullRequest)
            throws StorageException {
        // Overwrites any earlier version of this pull request; only the latest payload is kept.
        mergeRequestDelegateIndex.setValue(createMergeRequestKey(identifier), pullRequest);
    }

    /** Stores the pull request in the index. */
    public void storePullRequests(String repositoryName, List<GitHubPullRequest> pullRequests)
            throws StorageException {
        // Each pull request gets the same key as storePullRequest would build from repository and
        // number, so bulk and single stores replace each other.
        PairList<String, GitHubPullRequest> values = pullRequests.stream()
                                                                 .collect(PairList.toPairList(pr -> createMergeRequestKey(
                                                                         new MergeRequestIdentifier(repositoryName,
                                                                                 pr.number())), Function.identity()));
        // Pull request writes are not wrapped in runLocked; last writer wins.
        mergeRequestDelegateIndex.setValues(values);
    }

    /**
     * Adds a check run to the set of check runs for the given HEAD SHA. It expects that the {@link CheckRun#headSha()}
     * of the check run is the head SHA of the pull request and is relevant for the pull request. This method can be
     * called with any check run that might be relevant for a pull request. For example (but not meant as a list, nor
     * limited to these types): check runs triggered by GitHub Actions but also check runs triggered by Melnevo.
     * <p>
     * This method is useful to e.g. check the Melnevo check run status of a pull request's / HEAD commit's check run.
     */
    public void addCheckRun(String headCommitSha, CheckRun checkRun) throws StorageException {
        addCheckRunsToDelegateIndex(headCommitSha, List.of(checkRun));
    }

    /**
     * Adds multiple check runs to the set of check runs for the given HEAD SHA. It expects that the
     * {@link CheckRun#headSha()} of the check runs is the head SHA of the pull request and is relevant for the pull
     * request. This method can be called with any check run that might be relevant for a pull request. For example (but
     * not meant as a list, nor limited to these types): check runs triggered by GitHub Actions but also check runs
     * triggered by Melnevo.
     */
    public void addCheckRuns(String headCommitSha, List<CheckRun> checkRuns) throws StorageException {
        addCheckRunsToDelegateIndex(headCommitSha, checkRuns);
    }

    private void addCheckRunsToDelegateIndex(String headCommitSha, List<CheckRun> items) throws StorageException {
        runLocked(() -> addItemsToDelegateIndex(headCommitSha, items, checkRunDelegateIndex,
                GitHubWebhookPayloadIndex::createCheckRunKey));
    }

    private static int createCheckRunKey(CheckRun checkRun) {
        // Identity of a check run is its name and head SHA; a newer run with the same pair
        // replaces the older one. Being a hash, two different pairs can collide and then also
        // replace each other.
        return Objects.hash(checkRun.name(), checkRun.headSha());
    }

    /**
     * Adds a commit status to the set of commit statuses for the given HEAD SHA. It expects that the HEAD SHA of the
     * commit status is the HEAD SHA of the pull request and is relevant for the pull request. This method can be called
     * with any commit status that might be relevant for a pull request. For example (but not meant as a list, nor
     * limited to these types): commit statuses triggered by Jenkins or TravisCI.
     * <p>
     * This method is useful to e.g. check the CI/CD status of a pull request / HEAD commit.
     */
    public void addCommitStatus(String headCommitSha, GitHubCommitStatus commitStatus) throws StorageException {
        addCommitStatusesToDelegateIndex(headCommitSha, List.of(commitStatus));
    }

    /**
     * Adds multiple commit statuses to the set of commit statuses for the given HEAD SHA. It expects that the HEAD SHA
     * of the commit statuses is the HEAD SHA of the pull request and is relevant for the pull request. This method can
     * be called with any commit status that might be relevant for a pull request. For example (but not meant as a list,
     * nor limited to these types): commit statuses triggered by Jenkins or TravisCI.
     */
    public void addCommitStatuses(String headCommitSha, List<GitHubCommitStatus> commitStatus) throws StorageException {
        addCommitStatusesToDelegateIndex(headCommitSha, commitStatus);
    }

    private void addCommitStatusesToDelegateIndex(String headCommitSha, List<GitHubCommitStatus> items)
            throws StorageException {
        runLocked(() -> addItemsToDelegateIndex(headCommitSha, items, commitStatusDelegateIndex,
                GitHubWebhookPayloadIndex::createCommitStatusKey));
    }

    private static int createCommitStatusKey(GitHubCommitStatus commitStatus) {
        // Commit statuses are identified by context alone, so a later status with the same context
        // replaces the earlier one.
        return Objects.hash(commitStatus.context());
    }

    private static <T> void addItemsToDelegateIndex(String headCommitSha, List<T> items,
                                                    ValueIndex<HashSet<T>> delegateIndex,
                                                    Function<T, Integer> keyGenerator)
            throws StorageException {
        // A missing value is treated as an empty set so the first add creates the entry.
        Set<T> existingValues =
                Objects.requireNonNullElseGet(delegateIndex.getValue(headCommitSha), Collections::emptySet);
        // toMap throws IllegalStateException on duplicate keys; sets stored by this method hold
        // one value per key, so existing data does not trigger it.
        Map<Integer, T> updatedValues =
                existingValues.stream().collect(Collectors.toMap(keyGenerator, Function.identity()));
        // Items are applied in list order, so when the input holds two items with the same key the
        // later one wins, as does any new item over a stored one.
        items.forEach(item -> updatedValues.put(keyGenerator.apply(item), item));
        // The whole set is rewritten under the caller's lock; without the lock, concurrent adds
        // for the same SHA could lose each other's items.
        delegateIndex.setValue(headCommitSha, new HashSet<>(updatedValues.values()));
    }

    /** Returns the latest version of the pull request if it exists, otherwise null. */
    public @Nullable GitHubPullRequest getPullRequest(MergeRequestIdentifier identifier) throws StorageException {
        return mergeRequestDelegateIndex.getValue(createMergeRequestKey(identifier));
    }

    /**
     * Returns the latest version of all {@link CheckRun}s for a given head commit. When there were different check runs
     * with the same name, only the latest version is returned.
     */
    public @NonNull Set<CheckRun> getCheckRuns(String headCommitSha) throws StorageException {
        HashSet<CheckRun> checkRuns = checkRunDelegateIndex.getValue(headCommitSha);
        if (checkRuns == null) {
            return Collections.emptySet();
        }
        // Returns a copy, so callers mutating the result do not affect the stored set.
        return new HashSet<>(checkRuns);
    }

    /**
     * Returns the latest version of all {@link GitHubCommitStatus}s for a given head commit. When there were different
     * commit statuses with the same context, only the latest version is returned.
     */
    public @NonNull Set<GitHubCommitStatus> getCommitStatuses(String headCommitSha) throws StorageException {
        HashSet<GitHubCommitStatus> commitStatuses = commitStatusDelegateIndex.getValue(headCommitSha);
        if (commitStatuses == null) {
            return Collections.emptySet();
        }

        return new HashSet<>(commitStatuses);
    }

    private static String createMergeRequestKey(MergeRequestIdentifier identifier) {
        // Uses the same repository path sanitizing as the merge request index so keys match across
        // both.
        return MergeRequestIndex.sanitizeRepositoryPath(identifier.repositoryPath()) + "#" + identifier.id();
    }
}
