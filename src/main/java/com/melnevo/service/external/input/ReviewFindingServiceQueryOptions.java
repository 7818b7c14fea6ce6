package com.melnevo.service.external.input;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/** Options of the services that change an existing review finding through an upload to the review partition. */
public class ReviewFindingServiceQueryOptions extends SessionBasedExternalAnalysisServiceQueryOptions {

	/** The partition holding the review findings. */
	public static final String REVIEW_FINDINGS_PARTITION = "code-review-findings";

	/** The ID of the changed review finding. */
	private final String findingId;

	/** Creates the options of an upload with the given message that changes the finding at the commit. */
	public ReviewFindingServiceQueryOptions(UnresolvedCommitDescriptor commit, String findingId,
			String uploadMessage) {
		setCommit(commit);
		setUploadMessage(uploadMessage);
		setPartition(REVIEW_FINDINGS_PARTITION);
		this.findingId = findingId;
	}

	/** Returns the ID of the changed review finding. */
	public String getFindingId() {
		return findingId;
	}
}
