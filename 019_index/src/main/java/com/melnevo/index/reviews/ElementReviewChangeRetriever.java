package com.melnevo.index.reviews;

import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.utils.HistoryUtils;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import java.util.List;

import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * Encapsulates logic to retrieve data for element review commits
 */
public class ElementReviewChangeRetriever extends ExternalUploadChangeRetrieverBase {

	public static final String COMMIT_TREE_INDEX_NAME = "element-review-commit-tree";

	public static final String REPOSITORY_IDENTIFIER = "Review commits";

	@BranchingLayerAccess(ElementReviewUploadIndex.class)
	private IBranchingLayer reviewUploadBranchingLayer;

	/**
	 * Read-write because the base class maintains this commit tree from the upload commits.
	 */
	@IndexAccess.Named(name = ElementReviewChangeRetriever.COMMIT_TREE_INDEX_NAME, mode = EIndexAccessMode.READ_WRITE)
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	protected List<ParentedCommitDescriptor> getExternalUploadCommits() throws StorageException {
		return HistoryUtils.extractCommitDescriptorsFromRawBranchedStore(reviewUploadBranchingLayer);
	}
}
