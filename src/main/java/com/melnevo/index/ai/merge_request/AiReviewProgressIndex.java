/*
 * Declares the persistent index named "ai-review-progress" that holds AiReviewProgress values,
 * with all storage logic inherited from the generic job-progress base class.
 */
package com.melnevo.index.ai.merge_request;

import com.melnevo.index.utils.AsyncJobProgressIndexBase;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.jspecify.annotations.NullMarked;

@Index(name = AiReviewProgressIndex.NAME, options = {
		EStorageOption.NO_ROLLBACK }, valueClasses = { AiReviewProgress.class })
@NullMarked
public class AiReviewProgressIndex extends AsyncJobProgressIndexBase<AiReviewProgress> {

	// The @Index annotation above reads this constant, so the index name is defined in one place.
	public static final String NAME = "ai-review-progress";

	public AiReviewProgressIndex(IStore store) {
		super(store);
	}
}
