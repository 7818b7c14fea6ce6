/*
 * Resolves artifact store items to commits in two steps. The extractor pulls a revision string
 * from the item's full path, and the interpretation maps that string to a CommitResolutionResult.
 * resolveRevision and the ResolveRevisionResult overload of resolveCommit split these two steps.
 * The extracted revision is tagged with the interpretation's ERevisionType, so the second step
 * only runs on a resolver whose type matches. close is forwarded to the interpretation.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import com.melnevo.commons.lang.ToStringHelpers;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.ArtifactStoreItemData;
import com.melnevo.index.repository.artifact_store.CommitResolutionResult;
import com.melnevo.index.repository.artifact_store.ExtractionFailedException;
import com.melnevo.index.repository.artifact_store.IArtifactStoreCommitResolver;
import com.melnevo.index.repository.artifact_store.IPatternBasedExtractor;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * {@link IArtifactStoreCommitResolver} that first extracts the revision from an item's path via an
 * {@link IPatternBasedExtractor} and then delegates the resolution of this revision to a
 * {@link IRevisionInterpretation}.
 */
@NullMarked
public class ItemPathBasedCommitResolver implements IArtifactStoreCommitResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IPatternBasedExtractor extractor;
	private final IRevisionInterpretation interpretation;

	/**
	 * Creates a commit resolver that uses the given extractor to extract the revision for an
	 * {@link ArtifactStoreItemData} from its full path.
	 */
	public ItemPathBasedCommitResolver(IPatternBasedExtractor extractor, IRevisionInterpretation interpretation) {
		this.extractor = extractor;
		this.interpretation = interpretation;
	}

	@Override
	public Optional<Pair<String, CommitDescriptor>> resolveRevisionAndCommit(ArtifactStoreItemData item,
			@Nullable String branchName) throws RepositoryException {
		try {
			// An extraction failure is rethrown here as RepositoryException, whereas
			// resolveRevision turns the same failure into an empty Optional. The pair is only
			// built when resolvedCommit() yields a commit.
			String revision = extractor.extractFrom(item.getFullPath());
			return interpretation.interpretRevision(revision, branchName).resolvedCommit()
					.map(commit -> Pair.createPair(revision, commit));
		} catch (ExtractionFailedException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public CommitResolutionResult resolveCommit(String revision, @Nullable String branchName)
			throws RepositoryException {
		// The revision is passed through unchanged, with no path extraction and no revision type
		// check.
		return interpretation.interpretRevision(revision, branchName);
	}

	@Override
	public Optional<CommitResolutionResult> resolveCommit(ResolveRevisionResult revisionResult,
			@Nullable String branchName) throws RepositoryException {
		// For example, a revision tagged TIMESTAMP that reaches a resolver whose interpretation is
		// REPOSITORY is skipped with an empty Optional rather than interpreted.
		if (interpretation.getRevisionType() != revisionResult.revisionType()) {
			LOGGER.debug(
					"'{}' does not resolve revision '{}': its interpretation type '{}' does not match the revision's type '{}'.",
					this, revisionResult.revision(), interpretation.getRevisionType(), revisionResult.revisionType());
			return Optional.empty();
		}
		return Optional.of(interpretation.interpretRevision(revisionResult.revision(), branchName));
	}

	@Override
	public Optional<ResolveRevisionResult> resolveRevision(ArtifactStoreItemData item) {
		try {
			return Optional.of(new ResolveRevisionResult(extractor.extractFrom(item.getFullPath()),
					interpretation.getRevisionType()));
		} catch (ExtractionFailedException e) {
			// An item whose path does not match yields an empty Optional, so callers can skip the
			// item without handling an exception.
			return Optional.empty();
		}
	}

	@Override
	public void close() throws RepositoryException {
		interpretation.close();
	}

	@Override
	public String toString() {
		// This string is what the type-mismatch debug message logs as the resolver.
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
