/*
 * Applies uploaded element reviews for the commit tree nodes the base class hands over: each
 * node's upload is looked up by its commit descriptor with the original timestamp, and its status,
 * user and timestamp are stored for the reviewed path. All reviews except changes of the code
 * review baseline are then logged together as a single code review commit, with one log entry and
 * file entries for the distinct reviewed paths. The overridden getters supply the commit tree
 * delta, the commit tree index and the upload type.
 */
package com.melnevo.index.reviews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterUtils;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadContentUpdaterBase;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;

/**
 * Applies uploaded element reviews: stores the review status of the reviewed elements and logs the reviews as a code
 * review commit.
 */
public class ElementReviewChangeContentUpdater extends ExternalUploadContentUpdaterBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementReviewUploadIndex reviewUploadIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ElementReviewStatusIndex reviewStatusIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogIndex logIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogFileIndex logFileIndex;

	/**
	 * Shares its index name with the delta below, so both refer to the same commit tree.
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = ElementReviewChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	@DeltaSource.Named(name = ElementReviewChangeRetriever.COMMIT_TREE_INDEX_NAME, index = CommitTreeIndex.class)
	private KeyDelta commitTreeDelta;

	@Override
	protected KeyDelta getCommitTreeDelta() {
		return commitTreeDelta;
	}

	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws StorageException {
		List<ElementReviewCommit> reviews = new ArrayList<>();
		for (ICommitTreeNode node : commitTreeNodes) {
			Optional<ElementReviewCommit> review = reviewUploadIndex
					.tryGetExternalUpload(node.getCommitDescriptorWithOriginalTimestamp());
			// A node without a stored upload changes no status and is only warned about.
			if (review.isEmpty()) {
				LOGGER.warn("Could not find the element review of commit tree node {}", node);
				continue;
			}
			// The status is stored even for the baseline change element; only its logging is
			// skipped below.
			reviewStatusIndex.setReviewStatus(review.get().getUniformPath(), new ElementReviewStatus(
					review.get().getStatus(), review.get().getUsername(), review.get().getTimestamp()));
			// a changed baseline is no review to log
			if (!CodeReviewBaselineOption.CHANGE_ELEMENT.equals(review.get().getUniformPath())) {
				reviews.add(review.get());
			}
		}
		// With no uploads found, or only baseline changes, nothing is logged.
		if (reviews.isEmpty()) {
			return;
		}

		// The last review in node order supplies the message and user for the whole log entry.
		ElementReviewCommit lastReview = reviews.getLast();
		// Duplicates are dropped, so two reviews of the same file count as one element and keep
		// the single-element message.
		List<UniformPath> uniformPaths = reviews.stream().map(review -> UniformPath.parse(review.getUniformPath()))
				.distinct().toList();
		String message = "Review status of " + lastReview.getUniformPath() + " set to " + lastReview.getStatus();
		if (uniformPaths.size() > 1) {
			message = "Review status changed for " + uniformPaths.size() + " elements";
		}
		RepositoryContentUpdaterUtils.writeRepositoryLogEntry(getSchedulingCommit(), EExternalUploadType.ELEMENT_REVIEW,
				message, lastReview.getUsername(), 0, uniformPaths.size(), 0, logIndex, ECommitType.CODE_REVIEW);
		// Writes one file entry per distinct reviewed path, with an empty second list.
		RepositoryContentUpdaterUtils.writeRepositoryLogFileEntries(getSchedulingCommit(), uniformPaths,
				Collections.emptyList(), ECommitType.CODE_REVIEW, logFileIndex);
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected EExternalUploadType getUploadType() {
		return EExternalUploadType.ELEMENT_REVIEW;
	}
}
