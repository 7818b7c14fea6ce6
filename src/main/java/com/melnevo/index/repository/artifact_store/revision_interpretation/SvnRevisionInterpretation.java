package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.melnevo.core.accounts.ExternalAccount;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;
import com.melnevo.index.repository.artifact_store.CommitResolutionResult;
import com.melnevo.index.repository.svn.SVNUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * SVN-backed revision interpretation. Resolves branch-qualified revision
 * coordinates ({@link ERevisionType#REPOSITORY} only) by querying the SVN
 * server's timestamp for the given revision.
 *
 * <p>
 * Carries an opt-in <b>persistent cache</b> backed by an
 * {@link ArtifactStoreCommitResolutionCacheIndexBase}: on a hit the SVN server is
 * not contacted at all — the cached commit is returned directly. Results are
 * additionally kept in a bounded in-memory cache.
 */
@NullMarked
@ThreadSafe
/* package */ final class SvnRevisionInterpretation extends BranchNameDependentRevisionInterpretationBase {

	private static final int CACHE_MAXIMUM_ENTRIES = 10000;

	private static final Logger LOGGER = LogManager.getLogger();

	private final SVNRepository repository;
	private final @Nullable PersistentCacheBinding cacheBinding;
	/**
	 * Bounded to 10000 entries; older entries are evicted, after which a lookup falls back to the
	 * persistent cache or the server.
	 */
	private final Cache<CacheKey, CommitResolutionResult> inMemoryCache = CacheBuilder.newBuilder()
			.maximumSize(CACHE_MAXIMUM_ENTRIES).build();

	/** Pairs the shared cache index with the foreign-name this connector writes under. */
	/* package */ record PersistentCacheBinding(String foreignRepositoryIdentifier,
			ArtifactStoreCommitResolutionCacheIndexBase index) {
	}

	/**
	 * @param cacheBinding non-null to enable caching. Pass {@code null} to always
	 *                     query the SVN server directly.
	 */
	public SvnRevisionInterpretation(ExternalAccount credentials, @Nullable PersistentCacheBinding cacheBinding)
			throws RepositoryException {
		try {
			// An SVNException from opening the session is wrapped, so callers deal only with
			// RepositoryException.
			this.repository = SVNUtils.createRepository(credentials.uri, credentials.username, credentials.password);
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
		this.cacheBinding = cacheBinding;
	}

	@Override
	public CommitResolutionResult interpretRevisionWithBranchName(String revision, String branchName)
			throws RepositoryException {
		// With no binding even the in-memory cache is bypassed, so every call contacts the server.
		if (cacheBinding == null) {
			// Without a persistent cache, no caching is done at all.
			return computeFreshFromSvn(revision, branchName);
		}

		// Look up the in-memory cache first, then the persistent cache.
		CacheKey key = new CacheKey(revision, branchName);
		CommitResolutionResult cached = inMemoryCache.getIfPresent(key);
		if (cached != null) {
			return cached;
		}

		// A persistent hit is copied into the in-memory cache so that repeated lookups skip the
		// index; a StorageException here is logged and rethrown rather than treated as a miss.
		CommitResolutionResult persisted = loadFromPersistentCache(cacheBinding, revision, branchName);
		if (persisted != null) {
			inMemoryCache.put(key, persisted);
			return persisted;
		}

		// Two threads missing on the same key may both query the server; the last put wins, and
		// both results describe the same revision.
		CommitResolutionResult result = computeFreshFromSvn(revision, branchName);
		// Only Resolved results are cached, in memory and persistently; NotYetAvailable is not
		// cached, so a later call for the same key asks the server again.
		switch (result) {
			case CommitResolutionResult.Resolved(var commit, var requiredRevision) -> {
				inMemoryCache.put(key, result);
				persistResolvedCommit(cacheBinding, revision, branchName, commit);
			}
			default -> { /* NotYetAvailable and future variants are not persisted. */ }
		}
		return result;
	}

	private @Nullable CommitResolutionResult loadFromPersistentCache(PersistentCacheBinding binding, String revision,
																	 String branchName) throws RepositoryException {
		try {
			CommitDescriptor persistedCommit = binding.index()
					.getCommit(binding.foreignRepositoryIdentifier(), revision, branchName);
			if (persistedCommit == null) {
				return null;
			}
			// The requested revision string is reused as the required revision, because only the
			// commit is stored in the index.
			return new CommitResolutionResult.Resolved(persistedCommit, revision);
		} catch (StorageException e) {
			LOGGER.error("Unable to look up revision {}@{} in {}", revision, branchName,
					binding.foreignRepositoryIdentifier());
			throw new RepositoryException(e);
		}
	}

	private void persistResolvedCommit(PersistentCacheBinding binding, String revision, String branchName,
									   CommitDescriptor commit) throws RepositoryException {
		try {
			// A storage failure is rethrown even though the result has already been computed and
			// cached in memory, so the caller gets an error for this lookup.
			binding.index()
					.storeCommit(binding.foreignRepositoryIdentifier(), revision, branchName, commit);
		} catch (StorageException e) {
			LOGGER.error("Unable to persist revision {}@{} in {}", revision, branchName,
					binding.foreignRepositoryIdentifier());
			throw new RepositoryException(e);
		}
	}

	private CommitResolutionResult computeFreshFromSvn(String revision, String branchName)
			throws RepositoryException {
		// The SVN session is shared by all threads using this instance, so every server query
		// holds its monitor; the caches are read outside it, which keeps cache hits from waiting
		// on a slow query.
		synchronized (repository) {
			// Access to the shared SVN repository session is serialized.
			return SVNUtils.convertRevisionToTimestamp(revision, repository)
					.<CommitResolutionResult>map(
							timestamp -> new CommitResolutionResult.Resolved(new CommitDescriptor(branchName, timestamp),
									revision))
					.orElseGet(() -> new CommitResolutionResult.NotYetAvailable(
							"Revision '%s' not found in SVN repository".formatted(revision)));
		}
	}

	@Override
	public void close() {
		repository.closeSession();
	}

	@Override
	public ERevisionType getRevisionType() {
		return ERevisionType.REPOSITORY;
	}

	/** Cache key is {@code (revision, branchName)}. */
	private record CacheKey(String revision, String branchName) {
	}
}
