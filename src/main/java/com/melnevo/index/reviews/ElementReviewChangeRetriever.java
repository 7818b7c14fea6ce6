package com.melnevo.index.reviews;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import java.util.Collection;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Encapsulates logic to retrieve data for element review commits
 */
public class ElementReviewChangeRetriever extends ExternalUploadChangeRetrieverBase {

	/** The name of the commit tree of element review uploads, as the review configuration creates it. */
	public static final String COMMIT_TREE_INDEX_NAME = "review-uploads-commit-tree";

	public static final String REPOSITORY_IDENTIFIER = "Review commits";

	/** The staged review uploads, whose commits become the nodes of the commit tree. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementReviewUploadIndex reviewUploadIndex;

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
	protected Collection<CommitDescriptor> getExternalUploadCommits() throws StorageException {
		return reviewUploadIndex.getCommits();
	}

	@Override
	protected EExternalUploadType getUploadType() {
		return EExternalUploadType.ELEMENT_REVIEW;
	}
}
