package com.melnevo.index.reviews;

import org.jspecify.annotations.NullMarked;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;

import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalUploadChangePersisterBase;

/** Persists the commit tree of element review uploads after their changes were processed. */
@NullMarked
public class ElementReviewChangePersister extends ExternalUploadChangePersisterBase {

	/** The commit tree of element review uploads, shared with the retriever and the content updater. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_WRITE, name = ElementReviewChangeRetriever.COMMIT_TREE_INDEX_NAME)
	private CommitTreeIndex commitTreeIndex;

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	@Override
	public EExternalUploadType getUploadType() {
		return EExternalUploadType.ELEMENT_REVIEW;
	}
}
