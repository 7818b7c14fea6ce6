package com.melnevo.service.external.input;

/** Query options for resolving a review finding. */
public class ReviewFindingResolutionServiceQueryOptions extends SessionBasedExternalAnalysisServiceQueryOptions {

	/** Query parameter for review finding ID. */
	public static final String FINDING_ID_PARAMETER = "id";

	/** Review finding ID. */
	private String findingId;

	/** The review finding ID. */
	public String getFindingId() {
		// Holds whatever was last set and is null until the "id" parameter has been bound, so
		// callers must handle a missing ID.
		return this.findingId;
	}

	/** The review finding ID. */
	public void setFindingId(String findingId) {
		this.findingId = findingId;
	}

}
