/*
 * Keeps, per revision hash and repository, a serialized commit descriptor in two partitions of one
 * store (commits known from the repository and commits already processed), plus a third partition
 * holding the set of active revisions per repository. Every descriptor key is the revision, a "~",
 * then the repository identifier, so lookups and removals by revision are prefix operations on
 * that key. Reads by revision scan the prefix, decode keys back into RevisionAndRepository through
 * a callback, and prefer exact revision matches over longer revisions that merely share the
 * prefix. Active-revision sets are read through a synchronized cache, and replacing a set prunes
 * the dropped revisions from both descriptor partitions.
 */
package com.melnevo.index.repository;

import com.melnevo.core.committree.ICommitTreeNode;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

/**
 * An index for tracking repository revisions. Maintains a mapping between
 * revision hashes and their corresponding commit descriptors with timestamps.
 */
@Index(name = RepositoryRevisionIndex.INDEX_NAME, options = {
		EStorageOption.NO_ROLLBACK, EStorageOption.COMMIT_ISOLATED }, valueClasses = { String.class,
				CommitDescriptor.class })
@IndexWithCache(RepositoryRevisionIndexCache.class)
public class RepositoryRevisionIndex implements IProjectIndex {

	private static final Logger LOGGER = LogManager.getLogger();
	public static final String INDEX_NAME = "revisions";
	private static final String KNOWN_REPOSITORY_COMMITS_PARTITION_NAME = "all_revisions_partition";
	private static final String PROCESSED_COMMITS_PARTITION_NAME = "processed_revisions_partition";
	private static final String ACTIVE_REVISIONS_PARTITION_NAME = "active_revisions_partition";
	// Keys are split at the first occurrence of this separator, so a revision must not contain
	// "~", while a repository identifier may.
	private static final String REVISION_REPOSITORY_SEPARATOR = "~";

	private final ConvenientStore knownRepositoryCommitsStore;
	private final ConvenientStore processedCommitsStore;
	private final ConvenientStore activeRevisionsStore;

	// Caches the active-revision set per repository; it is invalidated whenever setActiveRevisions
	// writes a new set, so reads reload from the store.
	private final SynchronizedCacheAccess<RepositoryRevisionIndexCache> repositoryRevisionIndexCache;

	public RepositoryRevisionIndex(IStore store,
			SynchronizedCacheAccess<RepositoryRevisionIndexCache> repositoryRevisionIndexCache) {
		// All three views share the given store and are kept apart only by their partition names,
		// so equal keys in different partitions never collide.
		this.processedCommitsStore = new ConvenientStore(
				new DelegatingPartitionStore(store, PROCESSED_COMMITS_PARTITION_NAME), false);
		this.knownRepositoryCommitsStore = new ConvenientStore(
				new DelegatingPartitionStore(store, KNOWN_REPOSITORY_COMMITS_PARTITION_NAME), false);
		this.activeRevisionsStore = new ConvenientStore(
				new DelegatingPartitionStore(store, ACTIVE_REVISIONS_PARTITION_NAME), false);
		this.repositoryRevisionIndexCache = repositoryRevisionIndexCache;
	}

	// Builds a standalone index over an in-memory store with its own cache and a local message
	// broker, so nothing is persisted beyond this instance.
	public RepositoryRevisionIndex() {
		this(new InMemoryStore(), new SynchronizedCacheAccess<>(new RepositoryRevisionIndexCache(), "ignored",
				new LocalMessageBroker()));
	}

	public void setKnownRepositoryCommits(Collection<? extends ICommitTreeNode> nodes, String connectorId)
			throws StorageException {
		// Nodes without an adjusted timestamp are skipped entirely, and the connector id becomes
		// the repository part of every key.
		PairList<RevisionAndRepository, CommitDescriptor> pairs = nodes.stream()
				.filter(node -> node.getAdjustedTimestamp().isPresent()).collect(PairList.toPairList(
						node -> new RevisionAndRepository(node.getRevision().getRevision(), connectorId),
						ICommitTreeNode::getCommitDescriptorWithAdjustedTimestamp));
		writeValuesToStore(pairs, knownRepositoryCommitsStore);
	}

	@TestOnly
	public void setKnownRepositoryCommits(PairList<RevisionAndRepository, CommitDescriptor> values)
			throws StorageException {
		writeValuesToStore(values, knownRepositoryCommitsStore);
	}

	public void setProcessedCommits(PairList<RevisionAndRepository, CommitDescriptor> values) throws StorageException {
		writeValuesToStore(values, processedCommitsStore);
	}

	// Serializes each pair under its composed key and writes all of them to the target partition
	// in one putWithStrings call.
	private static void writeValuesToStore(PairList<RevisionAndRepository, CommitDescriptor> values, ConvenientStore store)
			throws StorageException {
		PairList<String, byte[]> valuesToStore = new PairList<>();
		for (int i = 0; i < values.size(); i++) {
			valuesToStore.add(createKey(values.getFirst(i)), StorageUtils.serialize(values.getSecond(i)));
		}
		store.putWithStrings(valuesToStore);
	}

	public void setProcessedCommit(RevisionAndRepository revisionAndRepository, CommitDescriptor commitDescriptor)
			throws StorageException {
		processedCommitsStore.putWithString(createKey(revisionAndRepository), StorageUtils.serialize(commitDescriptor));
	}

	@TestOnly
	public void setKnownRepositoryCommit(RevisionAndRepository revisionAndRepository,
			CommitDescriptor commitDescriptor) throws StorageException {
		setKnownRepositoryCommits(PairList.from(revisionAndRepository, commitDescriptor));
	}

	// For example, revision "ab12" in repository "repoA" becomes the key "ab12~repoA".
	private static String createKey(RevisionAndRepository revisionAndRepository) {
		return revisionAndRepository.revision + REVISION_REPOSITORY_SEPARATOR + revisionAndRepository.repositoryIdentifier;
	}

	public PairList<CommitDescriptor, RevisionAndRepository> getProcessedCommits(String revision)
			throws StorageException {
		return getCommitsFromStore(revision, processedCommitsStore);
	}

	public PairList<CommitDescriptor, RevisionAndRepository> getKnownRepositoryCommits(String revision)
			throws StorageException {
		return getCommitsFromStore(revision, knownRepositoryCommitsStore);
	}

	// The scan treats the revision as a key prefix, as the scan over "" elsewhere relies on.
	// Searching "ab12" can therefore return "ab12~repoA" and "ab12cd~repoB"; only "ab12~repoA" is
	// kept. If no entry matches exactly, every prefix match is returned, which lets an abbreviated
	// revision resolve to full ones.
	private static PairList<CommitDescriptor, RevisionAndRepository> getCommitsFromStore(String revision,
			ConvenientStore store) throws StorageException {

		PairList<CommitDescriptor, RevisionAndRepository> result = new PairList<>();

		ExceptionHandlingKeyValueCallback callback = new ExceptionHandlingKeyValueCallback(result);

		store.scan(revision, callback);
		// The callback swallows storage errors during the scan; rethrowing here ensures a partial
		// result is never returned silently.
		callback.throwCaughtException();

		PairList<CommitDescriptor, RevisionAndRepository> exactMatches = result
				.filter((descriptor, revisionAndResult) -> revisionAndResult.revision.equals(revision));

		if (!exactMatches.isEmpty()) {
			return exactMatches;
		}

		// Reached when nothing matches exactly; an empty scan yields an empty list.
		return result;

	}

	// Returns an empty Optional when no known commit matches the revision, even by prefix.
	public Optional<CommitDescriptor> getFirstKnownRepositoryCommit(String revision) throws StorageException {
		return selectFirstCommit(getKnownRepositoryCommits(revision));
	}

	public Optional<CommitDescriptor> getFirstProcessedCommit(String revision) throws StorageException {
		return selectFirstCommit(getProcessedCommits(revision));
	}

	/**
	 * Selects the smallest {@link CommitDescriptor} in natural order.
	 */
	public static Optional<CommitDescriptor> selectFirstCommit(
			PairList<CommitDescriptor, RevisionAndRepository> commits) {
		// An empty list gives an empty Optional; with several matches across repositories, only
		// the smallest descriptor is returned and its repository is dropped.
		return commits.getFirstList().stream().sorted().findFirst();
	}

	/**
	 * Checks whether the commit with the given revision string and timestamp in
	 * the given repository has already been processed.
	 */
	public boolean isCommitProcessed(String revision, CommitDescriptor commit,
			@Nullable String repositoryIdentifier) throws StorageException {
		// Without a repository, any processed entry for the revision counts, including prefix
		// matches when there is no exact one.
		if (repositoryIdentifier == null) {
			return getProcessedCommits(revision).getFirstList().contains(commit);
		}

		// With a repository the full key is known, so a single point read replaces the prefix
		// scan.
		byte[] storedValue = processedCommitsStore
				.getWithString(createKey(new RevisionAndRepository(revision, repositoryIdentifier)));

		if (storedValue == null) {
			return false;
		}

		CommitDescriptor stored = StorageUtils.deserialize(storedValue);

		// A processed entry with a different descriptor, for example another timestamp, counts as
		// not processed.
		return stored.equals(commit);
	}

	public PairList<CommitDescriptor, RevisionAndRepository> getAllProcessedRevisions() throws StorageException {
		return getAllRevisionsFromStore(processedCommitsStore);
	}

	public PairList<CommitDescriptor, RevisionAndRepository> getAllKnownRepositoryRevisions() throws StorageException {
		return getAllRevisionsFromStore(knownRepositoryCommitsStore);
	}

	public boolean hasNoKnownRevisions() throws StorageException {
		// An empty prefix matches every key in the known-commits partition.
		return knownRepositoryCommitsStore.getEntriesStartingWith("").isEmpty();
	}

	private static PairList<CommitDescriptor, RevisionAndRepository> getAllRevisionsFromStore(ConvenientStore store)
			throws StorageException {
		PairList<CommitDescriptor, RevisionAndRepository> result = new PairList<>();

		ExceptionHandlingKeyValueCallback callback = new ExceptionHandlingKeyValueCallback(result);
		// As in the per-revision lookup, exceptions caught by the callback are rethrown here.
		store.scan("", callback);
		callback.throwCaughtException();

		return result;
	}

	/**
	 * Removes all revisions with the given revisions from both the processed revisions and
	 * known repository revisions stores.
	 *
	 * @param revisions the revisions to be removed
	 */
	public void removeRevisions(Collection<String> revisions) throws StorageException {
		for (String revision : revisions) {
			// Appending the separator limits removal to exactly this revision in every repository;
			// removing "ab12" deletes "ab12~repoA" but keeps "ab12cd~repoB". The active-revisions
			// partition is not touched.
			String revisionPrefix = revision + REVISION_REPOSITORY_SEPARATOR;
			processedCommitsStore.removeByPrefix(revisionPrefix);
			knownRepositoryCommitsStore.removeByPrefix(revisionPrefix);
		}
	}

	/**
	 * Persists the given revision hashes as the active revisions for a repository.
	 * Revisions that were active before but are no longer active are removed.
	 *
	 * @param repositoryIdentifier the repository identifier
	 * @param newActiveRevisions   the set of currently active revision hashes for this repository
	 */
	public void setActiveRevisions(String repositoryIdentifier, HashSet<String> newActiveRevisions)
			throws StorageException {
		// The previous set must be read before the new one is written, or the difference would
		// always be empty.
		Set<String> previousActiveRevisions = getActiveRevisions(repositoryIdentifier);
		// For example, previous {a, b, c} and new {b, c, d} give dead revisions {a}; a repository
		// with no stored set has none.
		Set<String> deadRevisions = CollectionUtils.differenceSet(previousActiveRevisions, newActiveRevisions);

		activeRevisionsStore.putWithString(repositoryIdentifier, StorageUtils.serialize(newActiveRevisions));
		// Invalidation follows the write so that the next cached read reloads the newly stored set
		// rather than the old one.
		repositoryRevisionIndexCache.invalidate("Active revisions updated for repository: " + repositoryIdentifier);

		if (!deadRevisions.isEmpty()) {
			LOGGER.debug("Pruning {} dead revisions from RepositoryRevisionIndex for repository {}",
					deadRevisions.size(), repositoryIdentifier);
			// Removal is by revision only, so a dead revision is dropped from both partitions for
			// every repository, not just this one.
			removeRevisions(deadRevisions);
		}
	}


	private Set<String> getActiveRevisions(String repositoryIdentifier) throws StorageException {
		// On a cache miss the loader reads the repository's set from the active-revisions
		// partition; the key is cast because the loader receives an untyped key.
		return repositoryRevisionIndexCache.getOrUpdate(cache -> cache.getOrUpdateActiveRevisions(repositoryIdentifier,
				key -> loadActiveRevisionsFromStore((String) key)));
	}

	private Set<String> loadActiveRevisionsFromStore(String repositoryIdentifier) throws StorageException {
		byte[] storedValue = activeRevisionsStore.getWithString(repositoryIdentifier);

		// A repository that never had active revisions stored reads as an empty set.
		if (storedValue == null) {
			return Collections.emptySet();
		}

		return StorageUtils.deserialize(storedValue);
	}


	// Decodes each scanned key and value into a descriptor with its revision and repository and
	// appends it to the caller's list. Errors thrown here are held by the base class until
	// throwCaughtException is called after the scan.
	@ThreadSafe
	private static class ExceptionHandlingKeyValueCallback extends ExceptionHandlingKeyValueCallbackBase {

		private final PairList<CommitDescriptor, RevisionAndRepository> result;

		private ExceptionHandlingKeyValueCallback(PairList<CommitDescriptor, RevisionAndRepository> result) {
			this.result = result;
		}

		@Override
		protected synchronized void callbackWithException(byte[] key, byte[] value) throws StorageException {
			String keyAsString = StringUtils.bytesToString(key);

			CommitDescriptor commit = StorageUtils.deserialize(value);

			// The limit of 2 splits only at the first "~", so "ab12~team~repo" yields revision
			// "ab12" and repository "team~repo".
			String[] splitKey = keyAsString.split(REVISION_REPOSITORY_SEPARATOR, 2);
			String fullRevision = splitKey[0];
			String repositoryIdentifier = splitKey[1];

			result.add(commit, new RevisionAndRepository(fullRevision, repositoryIdentifier));
		}
	}

	public record RevisionAndRepository(String revision, String repositoryIdentifier) {
	}
}
