package com.melnevo.index.comments;

import org.solmerio.engine.persistence.store.StorageException;

/** Creates the review comment for the findings of a finding cluster. */
@FunctionalInterface
public interface ICommentProviderFactory {

	/** Creates the review comment for the given findings. */
	IReviewComment create(FindingsForReviewComment findings, CommentProviderFactoryParameters parameters)
			throws StorageException;
}
