package com.melnevo.index.repository.git.bitbucket.server.model.insights;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.links.MelnevoProjectLinkProvider;
import com.melnevo.index.merge_request.MergeRequestIdentifier;

import org.jspecify.annotations.Nullable;

public record BitbucketServerCodeInsightReport(@JsonProperty String title,
											   @JsonProperty String details,
											   @JsonProperty String link,
											   @JsonProperty String logoUrl,
											   @JsonProperty String reporter,
											   @JsonProperty String key,
											   @JsonProperty @Nullable String result) {

	/**
	 * Reporter (and title) of our Bitbucket Server Code Insight reports.
	 */
	public static final String BITBUCKET_SERVER_CODE_INSIGHT_REPORTER = "Melnevo";

	/**
	 * Builds our report with the Melnevo reporter used as both title and reporter, and the key
	 * of the Melnevo report rather than the AI review.
	 */
	public BitbucketServerCodeInsightReport(String details, MelnevoProjectLinkProvider linkProvider,
											MergeRequestIdentifier mergeRequestIdentifier,
											@Nullable EResult result) {
		this(BITBUCKET_SERVER_CODE_INSIGHT_REPORTER,
				details,
				linkProvider.createMergeRequestDetailsLink(mergeRequestIdentifier),
				linkProvider.createMelnevoLogoLinkForBitbucketServer(),
				BITBUCKET_SERVER_CODE_INSIGHT_REPORTER,
				EBitbucketServerCodeInsightReportKey.MELNEVO_REPORT.getKey(),
				EResult.serializedNameOf(result));
	}

	/** The result of the report (pass or fail). */
	public enum EResult {
		PASS, FAIL;

		/**
		 * Get the serialized name of the supplied result.
		 *
		 * @return either <code>null</code> or the {@link Enum#name()}
		 */
		public static @Nullable String serializedNameOf(@Nullable EResult result) {
			// Null is passed through so a report can be sent without a pass or fail result.
			if (result == null) {
				return null;
			}
			return result.name();
		}
	}
}
