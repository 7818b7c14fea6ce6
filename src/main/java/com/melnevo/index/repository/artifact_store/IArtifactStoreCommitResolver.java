package com.melnevo.index.repository.artifact_store;

import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionType;

import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Resolves the commit for an artifact store item. */
@NullMarked
public interface IArtifactStoreCommitResolver extends AutoCloseable {

	/** Resolves the revision and the commit for the given item and optional branch. */
	Optional<Pair<String, CommitDescriptor>> resolveRevisionAndCommit(
			ArtifactStoreItemData item,
			@Nullable String branchName
	) throws RepositoryException;

	/**
	 * Resolves the commit for the given revision and optional branch.
	 */
	CommitResolutionResult resolveCommit(String revision, @Nullable String branchName) throws RepositoryException;

	/**
	 * Resolves the commit for the given "resolve revision result" and optional branch.
	 */
	Optional<CommitResolutionResult> resolveCommit(
			ResolveRevisionResult resolveRevisionResult,
			@Nullable String branchName
	) throws RepositoryException;

	/**
	 * Resolves the revision for the given item. See {@link ResolveRevisionResult} for further details.
	 */
	Optional<ResolveRevisionResult> resolveRevision(ArtifactStoreItemData item);

	/**
	 * The revision of an item, interpreted according to the settings of the extractor.
	 */
	@IndexValueClass
	record ResolveRevisionResult(String revision, ERevisionType revisionType) {
		/**
		 * Compact constructor: rejects null in either component at construction, so consumers
		 * never see a partially filled result.
		 */
		public ResolveRevisionResult {
			Objects.requireNonNull(revision, "revision");
			Objects.requireNonNull(revisionType, "revisionType");
		}
	}

	/**
	 * 	Closes the commit resolver.
	 */
	@Override
	void close() throws RepositoryException;
}
