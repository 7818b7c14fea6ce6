package com.melnevo.index.repository.git.bitbucket.server.index;

import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * An index which stores the pull request data from Bitbucket server webhook payloads
 */
@Index(name = "bitbucket-server-webhook-payloads",
		options = {EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED},
		valueClasses = {byte[].class})
public class BitbucketServerWebhookPayloadIndex implements IProjectIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Stores pull requests together with their version. For deleted pull requests, a {@link CachedPullRequest#isTombstone
	 * tombstone} remains in place of the payload, which prevents straggling writes with an older version from
	 * resurrecting the pull request.
	 */
	private final ValueIndex<CachedPullRequest> pullRequestIndex;

	public BitbucketServerWebhookPayloadIndex(IStore store) {
		this.pullRequestIndex = ValueIndex.forSerializable(store);
	}

	/**
	 * Caches the given pull request, unless a newer version of it is already cached.
	 */
	public void storePullRequest(MergeRequestIdentifier identifier, BitbucketServerPullRequest incomingPullRequest)
			throws StorageException {
		// The key is the sanitized repository path, a '#' and the numeric id, e.g. "some/repo#42";
		// parsePullRequestKey splits at the last '#' to read it back.
		String key = createPullRequestKey(identifier);
		CachedPullRequest cached = pullRequestIndex.getValue(key);
		// With no cached entry every incoming version is accepted, so the first write for a pull
		// request always lands.
		if (cached != null && !incomingPullRequestMayOverwriteCached(incomingPullRequest.version(), cached)) {
			LOGGER.debug("Dropped stale write for pull request '{}' of repository '{}': incoming version {} does not " +
					"beat cached version {} (tombstone: {}).", identifier.id(), identifier.repositoryPath(),
					incomingPullRequest.version(), cached.lastSeenVersion(), cached.isTombstone());
			return;
		}
		pullRequestIndex.setValue(key, CachedPullRequest.of(incomingPullRequest));
		LOGGER.debug("Stored pull request '{}' of repository '{}' (version {}) in the webhook payload cache.",
				identifier.id(), identifier.repositoryPath(), incomingPullRequest.version());
	}

	/**
	 * Whether a pull request with the given version may overwrite the cached entry. A tombstone is only overwritten by
	 * a strictly newer version, a regular entry also by the same version.
	 */
	private static boolean incomingPullRequestMayOverwriteCached(int incomingVersion, CachedPullRequest cached) {
		// For a tombstone at version 5, version 5 is rejected and version 6 is accepted, so a late
		// write of the deleted state can not bring the entry back.
		if (cached.isTombstone()) {
			return incomingVersion > cached.lastSeenVersion();
		}
		// A regular entry accepts an equal version, so re-fetching the same version refreshes the
		// payload while an older version such as 4 over 5 is dropped.
		return incomingVersion >= cached.lastSeenVersion();
	}

	/**
	 * Applies a snapshot of all currently open pull requests of a repository. Cached pull requests of the repository
	 * which no longer appear in the snapshot are evicted from the cache, tombstones are kept.
	 *
	 * <p><b>Never call this with a partial list.</b>
	 */
	public void applyOpenPullRequestsSnapshot(String repositoryPath, List<BitbucketServerPullRequest> openPullRequests)
			throws StorageException {
		// Snapshot entries go through the same version check as storePullRequest, so they do not
		// replace a newer cached entry or a tombstone that is not older.
		PairList<String, CachedPullRequest> values = openPullRequests.stream()
				.collect(PairList.toPairList(pr -> createPullRequestKey(new MergeRequestIdentifier(repositoryPath, pr.id())),
						CachedPullRequest::of));
		PairList<String, CachedPullRequest> valuesToWrite = new PairList<>(values.size());
		for (int i = 0; i < values.size(); i++) {
			CachedPullRequest cached = pullRequestIndex.getValue(values.getFirst(i));
			if (cached == null || incomingPullRequestMayOverwriteCached(values.getSecond(i).lastSeenVersion(), cached)) {
				valuesToWrite.add(values.getFirst(i), values.getSecond(i));
			}
		}
		pullRequestIndex.setValues(valuesToWrite);
		LOGGER.debug("Applied the open pull request snapshot with {} open pull requests to the webhook payload cache " +
				"for repository '{}'.", openPullRequests.size(), repositoryPath);
		// Eviction runs after the write and uses all snapshot keys, so pull requests in the
		// snapshot are never removed; an empty snapshot evicts every non-tombstone entry of the
		// repository.
		removeEntriesMissingFromSnapshot(repositoryPath, Set.copyOf(values.getFirstList()));
	}

	// Only entries under the "<sanitized path>#" prefix are looked at, and tombstones are always
	// kept so they keep blocking stale writes.
	private void removeEntriesMissingFromSnapshot(String repositoryPath, Set<String> openPullRequestKeys)
			throws StorageException {
		PairList<String, CachedPullRequest> existingEntries = pullRequestIndex
				.getEntriesStartingWith(MergeRequestIndex.sanitizeRepositoryPath(repositoryPath) + "#");
		List<String> keysToRemove = new ArrayList<>();
		for (int i = 0; i < existingEntries.size(); i++) {
			if (!openPullRequestKeys.contains(existingEntries.getFirst(i))
					&& !existingEntries.getSecond(i).isTombstone()) {
				keysToRemove.add(existingEntries.getFirst(i));
			}
		}
		// Skipping the call on an empty list avoids a store write and a log line when nothing is
		// stale.
		if (!keysToRemove.isEmpty()) {
			pullRequestIndex.removeValues(keysToRemove);
			LOGGER.debug("Evicted {} webhook payload cache entries of repository '{}' that are no longer open: {}",
					keysToRemove.size(), repositoryPath, keysToRemove);
		}
	}

	/**
	 * Replaces the cached pull request with a tombstone at the given version, so that straggling writes with a version
	 * that is not newer can not resurrect the pull request in the cache.
	 */
	public void markPullRequestAsDeleted(MergeRequestIdentifier identifier, int deletedAtVersion) throws StorageException {
		// Written unconditionally, so it replaces any cached payload or tombstone, even one with a
		// higher version.
		pullRequestIndex.setValue(createPullRequestKey(identifier), CachedPullRequest.tombstone(deletedAtVersion));
		LOGGER.debug("Wrote a tombstone for pull request '{}' of repository '{}' (deleted at version {}) to the " +
				"webhook payload cache.", identifier.id(), identifier.repositoryPath(), deletedAtVersion);
	}

	/**
	 * @return the PR data cached for the given PR or {@code null}, if the PR is not part of this index or the cache
	 * only holds a deletion tombstone.
	 */
	public @Nullable BitbucketServerPullRequest getPullRequest(MergeRequestIdentifier identifier) throws StorageException {
		CachedPullRequest cached = pullRequestIndex.getValue(createPullRequestKey(identifier));
		// A tombstone reads as absent here, the same as a pull request that was never cached.
		if (cached == null || cached.isTombstone()) {
			return null;
		}
		return cached.pullRequest();
	}

	/**
	 * @return the full cache entry for the given PR, which may be a deletion tombstone, or {@code null} if the PR is
	 * not part of this index.
	 */
	public @Nullable CachedPullRequest getCachedPullRequest(MergeRequestIdentifier identifier) throws StorageException {
		return pullRequestIndex.getValue(createPullRequestKey(identifier));
	}

	/**
	 * @return all cache entries, including deletion tombstones, together with the pull request they belong to
	 */
	public PairList<MergeRequestIdentifier, CachedPullRequest> getAllCachedEntries() throws StorageException {
		return toIdentifierKeyedEntries(pullRequestIndex.getAllEntries());
	}

	/**
	 * @return all cache entries of a repository, including deletion tombstones, together with the pull request they
	 * belong to
	 */
	public PairList<MergeRequestIdentifier, CachedPullRequest> getCachedEntriesForRepository(String repositoryPath)
			throws StorageException {
		return toIdentifierKeyedEntries(
				pullRequestIndex.getEntriesStartingWith(MergeRequestIndex.sanitizeRepositoryPath(repositoryPath) + "#"));
	}

	// Order and size follow the raw entries one to one.
	private static PairList<MergeRequestIdentifier, CachedPullRequest> toIdentifierKeyedEntries(
			PairList<String, CachedPullRequest> rawEntries) {
		PairList<MergeRequestIdentifier, CachedPullRequest> result = new PairList<>(rawEntries.size());
		for (int i = 0; i < rawEntries.size(); i++) {
			result.add(parsePullRequestKey(rawEntries.getFirst(i)), rawEntries.getSecond(i));
		}
		return result;
	}

	// The repository part returned is the sanitized path as stored in the key, not the path given
	// to createPullRequestKey; Long.parseLong throws on a key whose tail is not a number.
	private static MergeRequestIdentifier parsePullRequestKey(String key) {
		Pair<String, String> parts = StringUtils.splitAtLast(key, '#');
		return new MergeRequestIdentifier(parts.getFirst(), Long.parseLong(parts.getSecond()));
	}

	private static String createPullRequestKey(MergeRequestIdentifier identifier) {
		return MergeRequestIndex.sanitizeRepositoryPath(identifier.repositoryPath()) + "#" + identifier.id();
	}

}
