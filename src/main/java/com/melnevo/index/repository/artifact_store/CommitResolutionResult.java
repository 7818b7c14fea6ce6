package com.melnevo.index.repository.artifact_store;

import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Represents the possible outcomes of resolving a raw revision to a commit. The hierarchy is
 * {@code sealed} so callers can {@code switch} on the outcome without needing a default branch.
 */
@NullMarked
public sealed interface CommitResolutionResult {
	/**
	 * Only Resolved carries a commit; the other outcomes keep these defaults.
	 */
	default Optional<CommitDescriptor> resolvedCommit() {
		return Optional.empty();
	}

	default boolean hasCommit() {
		return false;
	}

	/** The revision was successfully resolved to a commit. */
	record Resolved(
			CommitDescriptor commit,
			@Nullable String requiredRevision
	) implements CommitResolutionResult {
		/**
		 * Convenience form for results that need no extra revision.
		 */
		public Resolved(CommitDescriptor commit) {
			this(commit, null);
		}

		/**
		 * Guards the canonical constructor so hasCommit being true always comes with a non-null
		 * commit.
		 */
		public Resolved {
			Objects.requireNonNull(commit, "commit");
		}

		@Override
		public Optional<CommitDescriptor> resolvedCommit() {
			return Optional.of(commit);
		}

		@Override
		public boolean hasCommit() {
			return true;
		}
	}

	/** The commit mapping is not available yet. */
	record NotYetAvailable(String reason) implements CommitResolutionResult {
	}

	/** The revision could not be resolved to a commit. */
	record Unresolvable(String reason) implements CommitResolutionResult {
	}
}
