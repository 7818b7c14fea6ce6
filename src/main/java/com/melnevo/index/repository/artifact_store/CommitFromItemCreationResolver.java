/*
 * Derives revisions and commits from an item's creation timestamp alone. The revision is the
 * timestamp as a decimal string, and the commit is a CommitDescriptor of the branch name and that
 * timestamp. The info base uses this resolver when no revision interpretation is configured.
 * resolveRevision and resolveCommit round-trip: timestamp 1700 gives revision "1700", which parses
 * back to a commit at 1700 on the given branch.
 */
package com.melnevo.index.repository.artifact_store;

import com.google.common.base.Preconditions;
import com.melnevo.index.repository.artifact_store.revision_interpretation.ERevisionType;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Creates commits from the {@link ArtifactStoreItemData#getCreationTimestamp()}. */
@NullMarked
public class CommitFromItemCreationResolver implements IArtifactStoreCommitResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public Optional<Pair<String, CommitDescriptor>> resolveRevisionAndCommit(ArtifactStoreItemData archive,
			@Nullable String branchName) {
		// Without a branch no commit can be built, so this returns empty instead of failing,
		// unlike resolveCommit(String, String), which rejects a null branch.
		if (branchName == null) {
			return Optional.empty();
		}
		long timestamp = archive.getCreationTimestamp();
		return Optional.of(
				Pair.createPair(Long.toString(timestamp), new CommitDescriptor(branchName, timestamp)));
	}

	@Override
	public CommitResolutionResult resolveCommit(String revision, @Nullable String branchName) {
		// Throws NullPointerException for a null branch rather than returning an Unresolvable
		// result.
		Preconditions.checkNotNull(branchName, "Branch name must not be null.");
		try {
			// Revision "1700" gives a commit at 1700; a value that is not a long, such as "abc" or
			// "17.5", becomes Unresolvable.
			return new CommitResolutionResult.Resolved(new CommitDescriptor(branchName, Long.parseLong(revision)));
		} catch (NumberFormatException e) {
			return new CommitResolutionResult.Unresolvable(
					"Unable to interpret simple timestamp from value '%s'. ".formatted(revision) +
							"Please check if timestamp interpretation is correctly configured.");
		}
	}

	@Override
	public Optional<CommitResolutionResult> resolveCommit(ResolveRevisionResult revisionResult,
			@Nullable String branchName) {
		// Revisions of any other type give empty, not Unresolvable, because this resolver only
		// interprets timestamps.
		if (revisionResult.revisionType() != ERevisionType.TIMESTAMP) {
			LOGGER.debug("Not resolving revision '{}' from the item creation timestamp: its type '{}' is not '{}'.",
					revisionResult.revision(), revisionResult.revisionType(), ERevisionType.TIMESTAMP);
			return Optional.empty();
		}

		// A null branch here still fails in the precondition check of the called method.
		return Optional.of(resolveCommit(revisionResult.revision(), branchName));
	}

	@Override
	public Optional<ResolveRevisionResult> resolveRevision(ArtifactStoreItemData item) {
		// Never empty: every item has a creation timestamp, so a revision is always produced.
		return Optional.of(
				new ResolveRevisionResult(Long.toString(item.getCreationTimestamp()), ERevisionType.TIMESTAMP)
		);
	}

	@Override
	public void close() {
		// No resources to close
	}

}
