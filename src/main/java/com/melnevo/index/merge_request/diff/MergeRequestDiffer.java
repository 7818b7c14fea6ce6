/*
 * Computes a line-based diff for each code file a merge request touches, comparing the file text
 * at the merge base with the file text at a head commit on the source branch. The identifier-based
 * entry point loads the merge base from the merge request delta index. It takes the last entry of
 * the source ancestors as the head and hands both to the overload that takes a merge base and
 * head. That overload gets the affected files from MergeRequestUtils. For each file it reads the
 * old text at the base commit and the new text at the head commit from the token element index,
 * then runs the differ. All reads go through the single project storage system held by the
 * instance.
 */
package com.melnevo.index.merge_request.diff;

import com.melnevo.index.ai.merge_request.MergeRequestReviewException;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.diff.LineBasedDiffer;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

public class MergeRequestDiffer {

	private final ProjectStorageSystem projectStorageSystem;

	public MergeRequestDiffer(ProjectStorageSystem projectStorageSystem) {
		this.projectStorageSystem = projectStorageSystem;
	}

	/** Computed the diff between the target branch and the source branch of a merge request. */
	public MergeRequestDiffResult computeMergeRequestDiff(MergeRequestIdentifier mergeRequestIdentifier)
			throws StorageException, MergeRequestReviewException {
		MergeBaseInfo mergeBase = loadMergeBase(mergeRequestIdentifier);

		List<ParentedCommitDescriptor> ancestorsOfSource = mergeBase.getAncestorsOfSource();
		// Without this check, getLast on an empty list would throw NoSuchElementException;
		// checking first turns that case into a review exception with a readable message.
		if (ancestorsOfSource.isEmpty()) {
			throw new MergeRequestReviewException(
					"Cannot compute merge request diff because no commits could be found on the source branch.");
		}

		// The last element of the source ancestor list becomes the head commit, so the result
		// depends on the order of that list.
		return computeMergeRequestDiff(mergeBase, ancestorsOfSource.getLast());
	}

	/**
	 * Computes the diff of all code files the merge request (described by its merge base info) touches, between the
	 * merge base and the given head commit of the source branch.
	 */
	public MergeRequestDiffResult computeMergeRequestDiff(MergeBaseInfo mergeBase, CommitDescriptor headCommit)
			throws StorageException {
		CommitDescriptor baseCommit = mergeBase.getMergeBase();

		List<TokenElementChurnWithOriginInfo> affectedFiles =
				MergeRequestUtils.getMergeRequestAffectedCodeFiles(mergeBase, projectStorageSystem.openProjectIndex(
						RepositoryLogIndex.class, null), projectStorageSystem);

		// mapWithException lets the StorageException thrown inside the lambda escape to the
		// caller, and the file results keep the order of affected files.
		List<FileDiffResult> fileDiffs = CollectionUtils.mapWithException(affectedFiles,
				fileChurn -> computeFileDiff(fileChurn, headCommit, baseCommit));

		return new MergeRequestDiffResult(fileDiffs);
	}

	private MergeBaseInfo loadMergeBase(MergeRequestIdentifier mergeRequestIdentifier)
			throws StorageException, MergeRequestReviewException {
		MergeRequestDeltaIndex mergeRequestDeltaIndex =
				projectStorageSystem.openProjectIndex(MergeRequestDeltaIndex.class, null);
		MergeRequestDeltaIndex.MergeRequestDelta mergeRequestDelta = mergeRequestDeltaIndex.getDelta(mergeRequestIdentifier)
				.orElseThrow(
						() -> new MergeRequestReviewException("Could not find merge request for id: %s"
								.formatted(mergeRequestIdentifier)));
		MergeBaseInfo mergeBase = mergeRequestDelta.mergeBase();
		// A delta can exist without a merge base, and nothing can be diffed without one, so it is
		// rejected here rather than passed on as null.
		if (mergeBase == null) {
			throw new MergeRequestReviewException("Could not determine merge base.");
		}
		return mergeBase;
	}

	private FileDiffResult computeFileDiff(TokenElementChurnWithOriginInfo fileChurn, CommitDescriptor headCommit
			, CommitDescriptor baseCommit) throws StorageException {
		EElementHistoryChangeType changeType = fileChurn.getChangeType();

		// For a renamed or moved file, the origin path names the file on the base side; with no
		// recorded origin, the file is read at the same path on both sides.
		String oldPath = Optional.ofNullable(fileChurn.getOriginPath()).orElse(fileChurn.getUniformPath());
		String newPath = fileChurn.getUniformPath();

		// A deleted file has no head side, so a null new path makes getFileContent return null for
		// it.
		if (changeType == EElementHistoryChangeType.DELETE) {
			newPath = null;
		}
		// Added and copied files get no base side, even when a copy carries an origin path, so the
		// whole new text shows up as added.
		if (changeType == EElementHistoryChangeType.ADD || changeType == EElementHistoryChangeType.COPY) {
			oldPath = null;
		}

		String oldContent = getFileContent(oldPath, baseCommit);
		String newContent = getFileContent(newPath, headCommit);

		// Either content may be null at this point when one side is absent.
		DiffDescription diff = new LineBasedDiffer(true).performDiff(oldContent, newContent);

		// Besides the diff, the result carries both full sides split into lines, plus the paths
		// and change type.
		return new FileDiffResult(oldPath, newPath, StringUtils.splitLinesAsList(oldContent),
				StringUtils.splitLinesAsList(newContent), changeType, diff);
	}

	/**
	 * Returns null both when no path is given and when the index has no element for the path at
	 * that commit, so callers cannot tell those two cases apart.
	 */
	private @Nullable String getFileContent(@Nullable String uniformPath, CommitDescriptor commit)
			throws StorageException {
		if (uniformPath == null) {
			return null;
		}
		// A fresh index view pinned to the given commit is opened on each call, which is how the
		// same path can be read once at the base and once at the head.
		TokenElementIndex tokenElementIndex = projectStorageSystem.openProjectIndex(TokenElementIndex.class, "content",
				HistoryAccessOption.readCommit(commit));
		TokenElementInfo tokenElementInfo = tokenElementIndex.getTokenElement(uniformPath);
		if (tokenElementInfo == null) {
			return null;
		}
		return tokenElementInfo.getText();
	}
}
