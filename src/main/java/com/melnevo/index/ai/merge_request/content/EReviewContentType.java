package com.melnevo.index.ai.merge_request.content;

/** The different types of review content that can be provided by the review content providers. */
public enum EReviewContentType {
	/**
	 * Each constant holds one shared provider instance, so providers must not keep per-review
	 * state.
	 */
	MERGE_REQUEST_CHANGES(new ChangesProvider()),
	MERGE_REQUEST_TITLE(new TitleProvider()),
	ISSUE_TITLE(new IssueTitleProvider()),
	ISSUE_DESCRIPTION(new IssueDescriptionProvider()),
	ISSUE_METADATA(new IssueMetadataProvider()),
	FINDINGS_ADDED(new AddedFindingsProvider()),
	TEST_GAPS(new TestGapsProvider()),
	/**
	 * The declaration order is just the enum order; nothing here derives output order from it.
	 */
	AGENT_INSTRUCTIONS(new AgentInstructionsProvider());

	private final ReviewContentProviderBase provider;

	EReviewContentType(ReviewContentProviderBase provider) {
		this.provider = provider;
	}

	public ReviewContentProviderBase getProvider() {
		return provider;
	}
}
