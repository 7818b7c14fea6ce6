/*
 * Builds the code insight reports posted for one analyzed commit of a merge request. Each instance
 * fixes the merge request identifier, commit hash and link provider, and each factory method only
 * picks the text and result. The in-progress, skipped and error reports are always PASS; only the
 * concluded report can be FAIL, through computeReportStatus, which checks findings, test gaps and
 * line coverage in that order and fails on the first negative vote whose check applies.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.links.MelnevoProjectLinkProvider;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightReport;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.common.voting_info.FindingsVotingInfo;
import com.melnevo.index.repository.git.common.voting_info.LineCoverageVotingInfo;
import com.melnevo.index.repository.git.common.voting_info.TestGapVotingInfo;

/**
 * Creates {@link BitbucketServerCodeInsightReport} for
 *
 * <ul>
 *     <li>an "analysis in progress" report. Used before starting the analysis to inform the user that their results will be posted here after the analysis is done.</li>
 *     <li>an "analysis skipped" or "analysis error" report.</li>
 *     <li>an "analysis concluded" report including the voting report.</li>
 * </ul>
 */
final class BitbucketServerCodeInsightReportCreator {

	/**
	 * Identifies the merge request that every report from this instance is attached to.
	 */
	private final MergeRequestIdentifier mergeRequestIdentifier;

	/**
	 * The commit hash that was being analyzed to create the report
	 */
	private final String commitHash;

	/**
	 * Handed unchanged to every report this instance creates.
	 */
	private final MelnevoProjectLinkProvider linkProvider;

	/**
	 * Constructor for one analyzed commit.
	 */
	BitbucketServerCodeInsightReportCreator(MergeRequestIdentifier mergeRequestIdentifier,
											String commitHash,
											MelnevoProjectLinkProvider linkProvider) {
		this.mergeRequestIdentifier = mergeRequestIdentifier;
		this.commitHash = commitHash;
		this.linkProvider = linkProvider;
	}

	/**
	 * Uses the merge request's sourceHead as the commit hash, so all report texts name that
	 * revision.
	 */
	BitbucketServerCodeInsightReportCreator(MergeRequest mergeRequest,
											MelnevoProjectLinkProvider linkProvider) {
		this(
				mergeRequest.identifier,
				mergeRequest.sourceHead,
				linkProvider
		);
	}

	/**
	 * The result is PASS, so a pending analysis never shows up as a failed report.
	 */
	BitbucketServerCodeInsightReport createInProgressReport() {
		return new BitbucketServerCodeInsightReport(
				getAnalysisInProgressText(commitHash),
				linkProvider,
				mergeRequestIdentifier,
				BitbucketServerCodeInsightReport.EResult.PASS
		);
	}

	/**
	 * Static so the text can be built from a hash alone; for hash abc123 it reads "Melnevo
	 * analysis for commit abc123 is in progress. Results will be posted as soon as the analysis is
	 * complete."
	 */
	static String getAnalysisInProgressText(String commitHash) {
		return "Melnevo analysis for commit " + commitHash
				+ " is in progress. Results will be posted as soon as the analysis is complete.";
	}

	BitbucketServerCodeInsightReport createAnalysisSkippedReport(String reason) {
		// The reason is appended after the colon, e.g. reason "no changes" on commit abc123 gives
		// "Melnevo analysis for commit abc123 was skipped: no changes".
		return new BitbucketServerCodeInsightReport(
				"Melnevo analysis for commit %s was skipped: %s".formatted(commitHash, reason),
				linkProvider,
				mergeRequestIdentifier,
				BitbucketServerCodeInsightReport.EResult.PASS
		);
	}

	BitbucketServerCodeInsightReport createAnalysisErrorReport(String reason) {
		// Also PASS, so an analysis error does not mark the merge request as failing.
		return new BitbucketServerCodeInsightReport(
				"Melnevo analysis for commit %s encountered an error: %s".formatted(commitHash, reason),
				linkProvider,
				mergeRequestIdentifier,
				BitbucketServerCodeInsightReport.EResult.PASS
		);
	}

	BitbucketServerCodeInsightReport createConcludedReport(
			ConnectorConfiguration connector,
			FindingsVotingInfo findingsVotingInfo,
			TestGapVotingInfo testGapVotingInfo,
			LineCoverageVotingInfo lineCoverageVotingInfo
	) {
		// Text and status are derived independently from the same voting infos, so the text lists
		// all three results even when only one of them decides the status.
		String reportDetails = createConcludedReportDetails(commitHash, findingsVotingInfo, testGapVotingInfo, lineCoverageVotingInfo);
		BitbucketServerCodeInsightReport.EResult reportStatus = computeReportStatus(connector, findingsVotingInfo, testGapVotingInfo, lineCoverageVotingInfo);

		return new BitbucketServerCodeInsightReport(
				reportDetails,
				linkProvider,
				mergeRequestIdentifier,
				reportStatus
		);
	}

	private static String createConcludedReportDetails(
			String commitHash,
			FindingsVotingInfo findingsVotingInfo,
			TestGapVotingInfo testGapVotingInfo,
			LineCoverageVotingInfo lineCoverageVotingInfo
	) {
		// Produces a heading line, a blank line and one bullet per category, e.g. "Melnevo
		// finished analyzing commit abc123." followed by "- Findings: …", "- Test Gaps: …" and "-
		// Line Coverage: …".
		return "Melnevo finished analyzing commit " + commitHash + "."
				+ "\n\n- Findings: " + findingsVotingInfo.toReadableDescription()
				+ "\n- Test Gaps: " + testGapVotingInfo.toReadableDescription()
				+ "\n- Line Coverage: " + lineCoverageVotingInfo.toReadableDescription();
	}

	private static BitbucketServerCodeInsightReport.EResult computeReportStatus(
			ConnectorConfiguration connector,
			FindingsVotingInfo findingsVotingInfo,
			TestGapVotingInfo testGapVotingInfo,
			LineCoverageVotingInfo lineCoverageVotingInfo
	) {
		// Findings count only when findings voting is enabled for this connector; a negative
		// findings vote with the feature disabled is ignored.
		if (CcpIntegrationFeatureEnablements.isVotingForFindingsEnabled(connector)
				&& !findingsVotingInfo.isPositiveVote()) {
			return BitbucketServerCodeInsightReport.EResult.FAIL;
		}
		// Test gaps count only when their requirements checker reports the requirements as
		// fulfilled.
		if (testGapVotingInfo.getVotingRequirementsCheckerResult().isRequirementsFulfilled()
				&& !testGapVotingInfo.isPositiveVote()
		) {
			return BitbucketServerCodeInsightReport.EResult.FAIL;
		}
		if (lineCoverageVotingInfo.getVotingRequirementsCheckerResult().isRequirementsFulfilled()
				&& !lineCoverageVotingInfo.isPositiveVote()
		) {
			return BitbucketServerCodeInsightReport.EResult.FAIL;
		}

		// Reached when no applicable vote is negative, e.g. findings voting disabled and both
		// requirement checks unfulfilled gives PASS even if all three votes are negative.
		return BitbucketServerCodeInsightReport.EResult.PASS;
	}
}
