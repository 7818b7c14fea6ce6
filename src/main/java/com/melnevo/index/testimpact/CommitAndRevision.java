package com.melnevo.index.testimpact;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/**
 * Identifies a commit either by a commit descriptor or by a revision (e.g. a Git SHA) of a repository; the revision
 * takes precedence if given.
 */
public record CommitAndRevision(@Nullable UnresolvedCommitDescriptor commit, @Nullable String revision,
		@Nullable String repository) {
}
