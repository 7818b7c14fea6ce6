package com.melnevo.index.reviews;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Stores the current {@link ElementReviewStatus} of reviewed files and folders. The status of a folder applies to the
 * elements below it unless they have a status of their own.
 */
@Index(name = "element-review-status", options = EStorageOption.BRANCHED, valueClasses = ElementReviewStatus.class)
public class ElementReviewStatusIndex extends IndexBase implements IProjectIndex {

	private final ValueIndex<ElementReviewStatus> statuses;

	/** Constructor. */
	public ElementReviewStatusIndex(IStore store) {
		super(store);
		statuses = ValueIndex.forSerializable(store);
	}

	/** Sets the review status of the element. */
	public void setReviewStatus(String uniformPath, ElementReviewStatus status) throws StorageException {
		statuses.setValue(uniformPath, status);
	}

	/**
	 * Returns the review status of the element: its own, else that of its nearest reviewed ancestor folder;
	 * {@code null} if neither was reviewed.
	 */
	public @Nullable ElementReviewStatus getReviewStatus(UniformPath uniformPath) throws StorageException {
		UniformPath path = uniformPath;
		while (true) {
			ElementReviewStatus status = statuses.getValue(path.toString());
			if (status != null || path.isRoot()) {
				return status;
			}
			path = path.getParent();
		}
	}
}
