package com.melnevo.index.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.update.EExternalUploadType;

/** Utility methods for handling external uploads. */
public final class ExternalUploadUtils {

	/** Offset in milliseconds that is added to the timestamp of external uploads. */
	public static final int UPLOAD_TO_CODE_COMMIT_OFFSET = 20;

	/**
	 * Returns the commit descriptor to be used for uploads. Head commits are
	 * mapped to the current time. If useCodeCommitOffset is true, 20ms are
	 * added to the timestamp. The timestamp is then increased until it does not
	 * collide with an existing timestamp on the branch.
	 *
	 * @param uploadCommit         the commit the upload was received under.
	 * @param uploadBranchingLayer the branching layer from which all existing
	 *                             timestamps of the branch will be retrieved.
	 * @param useCodeCommitOffset  whether 20ms should be added to the commit
	 *                             timestamp or not
	 */
	public static CommitDescriptor getAdjustedCommit(CommitDescriptor uploadCommit,
			CommitLayeringBranchingLayer uploadBranchingLayer, boolean useCodeCommitOffset)
			throws StorageException {
		return getAdjustedCommit(uploadCommit,
				new HashSet<>(uploadBranchingLayer.getAllTimestampsForBranch(uploadCommit.getBranchName())),
				useCodeCommitOffset);
	}

	/**
	 * Same as {@link #getAdjustedCommit(CommitDescriptor, CommitLayeringBranchingLayer, boolean)}, with the existing
	 * timestamps of the branch taken from the commits of the external analysis upload index.
	 */
	public static CommitDescriptor getAdjustedCommit(CommitDescriptor uploadCommit,
			ExternalAnalysisUploadIndex uploadIndex, boolean useCodeCommitOffset) throws StorageException {
		return getAdjustedCommit(uploadCommit, uploadIndex.getCommits(), useCodeCommitOffset);
	}

	/**
	 * Same as {@link #getAdjustedCommit(CommitDescriptor, CommitLayeringBranchingLayer, boolean)}, with the existing
	 * timestamps of the branch taken from the commits of the architecture upload index.
	 */
	public static CommitDescriptor getAdjustedCommit(CommitDescriptor uploadCommit,
			ExternalArchitectureUploadIndex uploadIndex, boolean useCodeCommitOffset) throws StorageException {
		return getAdjustedCommit(uploadCommit, uploadIndex.getCommits(), useCodeCommitOffset);
	}

	/**
	 * Same as {@link #getAdjustedCommit(CommitDescriptor, CommitLayeringBranchingLayer, boolean)}, with the existing
	 * timestamps of the branch taken from the given commits (those of other branches are ignored).
	 */
	public static CommitDescriptor getAdjustedCommit(CommitDescriptor uploadCommit,
			Collection<CommitDescriptor> existingCommits, boolean useCodeCommitOffset) {
		Set<Long> commitTimestamps = new HashSet<>();
		for (CommitDescriptor commit : existingCommits) {
			if (commit.getBranchName().equals(uploadCommit.getBranchName())) {
				commitTimestamps.add(commit.getTimestamp());
			}
		}
		return getAdjustedCommit(uploadCommit, commitTimestamps, useCodeCommitOffset);
	}

	private static CommitDescriptor getAdjustedCommit(CommitDescriptor uploadCommit, Set<Long> commitTimestamps,
			boolean useCodeCommitOffset) {
		long adjustedTimestamp = uploadCommit.getTimestamp();

		// if it's a head timestamp we still have to adjust it to the current time
		if (uploadCommit.isHeadCommit()) {
			// A head commit has no fixed time of its own, so the upload is pinned to the moment it
			// is processed.
			adjustedTimestamp = DateTimeUtils.millisNow();
		}

		// The offset places the upload shortly after a code commit at the same instant, which
		// changes the order of the two on the branch.
		if (useCodeCommitOffset) {
			adjustedTimestamp += UPLOAD_TO_CODE_COMMIT_OFFSET;
		}

		// avoid collisions with existing commits on the branch
		// Probing a set built once keeps each check constant time; the loop ends at the first free
		// millisecond. For example, with 1000 and 1001 taken, 1000 becomes 1002.
		while (commitTimestamps.contains(adjustedTimestamp)) {
			adjustedTimestamp += 1;
		}

		return new CommitDescriptor(uploadCommit.getBranchName(), adjustedTimestamp);
	}

	/**
	 * Determines whether the repository identifier denotes a code commit, i.e.
	 * none of the connector ids of the non-code upload types
	 * ({@link EExternalUploadType#NON_CODE_CONNECTOR_IDS}) nor the older
	 * identifiers for external analysis, architecture changes, finding flagging
	 * uploads or review commits that older stores may hold.
	 */
	public static boolean isCodeCommit(String repositoryIdentifier) {
		// The match is exact and case-sensitive. Any other string, including an empty one, counts
		// as a code commit, and a null identifier throws.
		return !(repositoryIdentifier.equals("external analysis")
				|| repositoryIdentifier.equals("architecture changes")
				|| repositoryIdentifier.equals("Finding flagging uploads")
				|| repositoryIdentifier.equals("Review commits")
				|| EExternalUploadType.NON_CODE_CONNECTOR_IDS.contains(repositoryIdentifier));
	}

	/**
	 * Instantiation is blocked even through reflection, since this class only holds static
	 * helpers.
	 */
	private ExternalUploadUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
