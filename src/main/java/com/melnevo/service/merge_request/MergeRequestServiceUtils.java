package com.melnevo.service.merge_request;

import jakarta.ws.rs.BadRequestException;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;

/**
 * All parameters are non-null by default in this class.
 */
@NullMarked
/** Utility methods related to merge request services. */
public final class MergeRequestServiceUtils {

	private MergeRequestServiceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Ensures that a resolved commit descriptor is on the same branch as the unresolved commit descriptor used to
	 * resolve it. Throws a {@link BadRequestException} otherwise.
	 */
	public static void ensureSameBranch(UnresolvedCommitDescriptor unresolvedCommit, CommitDescriptor resolvedCommit,
			String branchDescriptor) {
		// Compares against the branch named in the request, not the one the resolved commit came
		// from, so a fallback to another branch during resolution is caught here.
		if (!resolvedCommit.isOnBranch(unresolvedCommit.getBranchName()))
			throw new BadRequestException("The %s branch does not have a commit before the given timestamp."
					.formatted(branchDescriptor));
	}
}
