package com.melnevo.index.merge_request;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

import com.melnevo.commons.links.MelnevoLinkProvider;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.commit_alerts.CommitAlertsInfo;
import com.melnevo.index.merge_request.critical_changes.MergeRequestCriticalChange;
import com.melnevo.index.merge_request.critical_changes.MergeRequestCriticalChangeInfo;
import com.melnevo.index.merge_request.critical_changes.MergeRequestCriticalChangeLocation;
import com.melnevo.index.merge_request.metrics.IMergeRequestMetricGroupEvaluationResult;
import com.melnevo.index.merge_request.metrics.IMergeRequestSingleMetricAssessmentEvaluationResult;
import com.melnevo.index.merge_request.metrics.MergeRequestMetricThresholdsInfo;
import com.melnevo.index.merge_request.testcoverage.TestCoverageDeltaInfo;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.common.IVotingInput;
import com.melnevo.index.repository.git.common.voting_info.LineCoverageVotingInfo;
import com.melnevo.index.requirements_tracing.merge_request.ImpactedSpecItemsDelta;
import com.melnevo.index.testgap.ETestGapState;

/**
 * Everything a {@link MergeRequestAnnotationTriggerBase} computed for one state of a merge request and annotates the
 * merge request with: the finding delta, test gaps, test coverage, commit alerts, metric and critical change badges.
 */
public class MergeRequestAnnotationInput implements IVotingInput {

	/** Image size appended to badges for platforms that support markdown image resizing. */
	private static final String IMAGE_SIZE_VALUES = "{height=20}";

	/** The voting connector. */
	public final ConnectorConfiguration connector;

	/** The head commit of the merge request's source branch. */
	public final CommitDescriptor sourceCommit;

	/** The commit of the target branch the merge request is compared against. */
	public final CommitDescriptor targetCommit;

	/** The merge request. */
	public final MergeRequest mergeRequest;

	/** The merge base of source and target commit. */
	public final MergeBaseInfo mergeBase;

	/** The alerts of the commits not commented on yet; {@code null} if commit alerts are disabled. */
	public final @Nullable List<CommitAlerts> commitAlerts;

	/** The number of alerts of all commits of the merge request. */
	public final int totalCommitAlerts;

	private final FindingDeltaWithExclusions findingDeltaWithExclusions;

	/** The specification items the merge request affects. */
	public final @Nullable ImpactedSpecItemsDelta impactedSpecItemsDelta;

	/** The test gaps; {@code null} if test gap integration is disabled or they could not be calculated. */
	public final @Nullable MergeRequestTestGapInfo testGapInfo;

	/** The coverage of the changed lines; {@code null} if no test coverage option is enabled. */
	public final @Nullable TestCoverageDeltaInfo testCoverageDeltaInfo;

	/** The evaluated metric badges. */
	public final MergeRequestMetricThresholdsInfo metricThresholdsInfo;

	/** The detected critical changes. */
	public final MergeRequestCriticalChangeInfo criticalChangeInfo;

	/** Whether added yellow findings do not make the findings vote negative. */
	public final boolean ignoreYellowFindingsForVotes;

	private MergeRequestAnnotationInput(Builder builder) {
		connector = builder.connector;
		sourceCommit = builder.sourceCommit;
		targetCommit = builder.targetCommit;
		mergeRequest = builder.mergeRequest;
		mergeBase = builder.mergeBase;
		commitAlerts = builder.commitAlertsInfo.commitAlerts();
		totalCommitAlerts = builder.commitAlertsInfo.totalCommitAlerts();
		findingDeltaWithExclusions = builder.findingDeltaWithExclusions;
		impactedSpecItemsDelta = builder.impactedSpecItemsDelta;
		testGapInfo = builder.testGapInfo;
		testCoverageDeltaInfo = builder.testCoverageDeltaInfo;
		metricThresholdsInfo = builder.metricThresholdsInfo;
		criticalChangeInfo = builder.criticalChangeInfo;
		ignoreYellowFindingsForVotes = CcpIntegrationFeatureEnablements.isIgnoreYellowFindingsForVotesEnabled(connector);
	}

	/** Returns a new builder. */
	public static Builder builder() {
		return new Builder();
	}

	/** Returns the finding delta split into relevant and excluded findings. */
	public FindingDeltaWithExclusions getFindingDeltaWithExclusions() {
		return findingDeltaWithExclusions;
	}

	/** Returns the relevant added red findings. */
	public List<TrackedFinding> getAddedRedFindings() {
		return getAddedFindings(ETrafficLightColor.RED);
	}

	/** Returns the relevant added yellow findings. */
	public List<TrackedFinding> getAddedYellowFindings() {
		return getAddedFindings(ETrafficLightColor.YELLOW);
	}

	private List<TrackedFinding> getAddedFindings(ETrafficLightColor assessment) {
		return CollectionUtils.filter(findingDeltaWithExclusions.getRelevantAddedFindings(),
				finding -> finding.getAssessment() == assessment);
	}

	/** Returns the added findings to comment on; yellow findings are left out if the connector says so. */
	public List<TrackedFinding> getAddedFindingsForLineComments() {
		if (CcpIntegrationFeatureEnablements.isIgnoreYellowFindingsForCommentsEnabled(connector)) {
			return getAddedRedFindings();
		}
		return new ArrayList<>(findingDeltaWithExclusions.getRelevantAddedFindings());
	}

	/** Returns whether the builds of the merge request's head commit are not complete yet. */
	public boolean isBuildIncomplete() {
		return !mergeRequest.buildPipelineInfo.isBuildComplete();
	}

	/** Returns the link to the merge request in Melnevo. */
	public String createMergeRequestDetailsLink(MelnevoCommitLinkProvider linkProvider) {
		return linkProvider.createMergeRequestDetailsLink(mergeRequest.identifier);
	}

	/** Returns the test gap badge as markdown, empty if there is no test gap information. */
	public String buildTestGapBadgeAsMarkdown(MelnevoCommitLinkProvider linkProvider, boolean appendSizeValues) {
		return buildTestGapBadgeAsMarkdown(linkProvider, appendSizeValues, false);
	}

	private String buildTestGapBadgeAsMarkdown(MelnevoCommitLinkProvider linkProvider, boolean appendSizeValues,
			boolean omitTitle) {
		if (testGapInfo == null) {
			return "";
		}
		CounterSet<ETestGapState> states = testGapInfo.testGapStates();
		int testedChurn = states.getValue(ETestGapState.TESTED_CHURN);
		int untestedChange = states.getValue(ETestGapState.UNTESTED_CHANGE);
		int untestedAddition = states.getValue(ETestGapState.UNTESTED_ADDITION);
		int churn = testedChurn + untestedChange + untestedAddition;
		double ratio = churn == 0 ? 1 : (double) testedChurn / churn;
		return buildBadge("Test Gaps", linkProvider.createStaticTgaBadgeUrl(ratio, testedChurn, untestedChange,
						untestedAddition, mergeRequest.buildPipelineInfo.getIncompleteWarningTextForTgaBadge()),
				createMergeRequestDetailsLink(linkProvider), appendSizeValues, omitTitle);
	}

	/**
	 * Returns the badges the connector enables as markdown, separated by spaces.
	 *
	 * @param lineCoverageVotingInfo the assessed coverage of the changes, for the coverage badge
	 */
	public String buildMergeBadgesAsMarkdown(MelnevoCommitLinkProvider linkProvider,
			boolean projectHasRequirementsConnector, boolean includeTestGapBadge, boolean includeCriticalChangeBadges,
			boolean appendSizeValues, boolean omitTitle, @Nullable LineCoverageVotingInfo lineCoverageVotingInfo) {
		String detailsLink = createMergeRequestDetailsLink(linkProvider);
		String incompleteBuildText = mergeRequest.buildPipelineInfo.getIncompleteWarningTextForTgaBadge();
		List<String> badges = new ArrayList<>();
		if (CcpIntegrationFeatureEnablements.isFindingsBadgeEnabled(connector)) {
			MergeRequestFindingCount counts = findingDeltaWithExclusions.countFindings();
			badges.add(buildBadge("Findings", linkProvider.createStaticFindingsBadgeUrl(counts.addedFindings(),
					counts.findingsInChangedCode(), counts.removedFindings()), detailsLink, appendSizeValues, omitTitle));
		}
		if (projectHasRequirementsConnector && impactedSpecItemsDelta != null) {
			badges.add(buildBadge("Requirements", linkProvider.createStaticSpecItemsBadgeUrl(
					impactedSpecItemsDelta.size()), detailsLink, appendSizeValues, omitTitle));
		}
		if (includeTestGapBadge && CcpIntegrationFeatureEnablements.isTestGapBadgeEnabled(connector)
				&& testGapInfo != null) {
			badges.add(buildTestGapBadgeAsMarkdown(linkProvider, appendSizeValues, omitTitle));
		}
		if (CcpIntegrationFeatureEnablements.isCoverageBadgeEnabled(connector) && testCoverageDeltaInfo != null) {
			badges.add(buildBadge("Coverage", createCoverageBadgeUrl(linkProvider, lineCoverageVotingInfo,
					incompleteBuildText), detailsLink, appendSizeValues, omitTitle));
		}
		if (CcpIntegrationFeatureEnablements.isCommitAlertsIntegrationEnabled(connector)) {
			badges.add(buildBadge("Commit Alerts", linkProvider.createStaticCommitAlertsBadgeUrl(totalCommitAlerts),
					detailsLink, appendSizeValues, omitTitle));
		}
		for (IMergeRequestSingleMetricAssessmentEvaluationResult metric : metricThresholdsInfo.metricResults()) {
			badges.add(buildBadge(metric.getTitle(), metric.createBadgeUrl(linkProvider, incompleteBuildText),
					detailsLink, appendSizeValues, omitTitle));
		}
		for (IMergeRequestMetricGroupEvaluationResult group : metricThresholdsInfo.metricGroupResults()) {
			badges.add(buildBadge(group.getTitle(), group.createBadgeUrl(linkProvider, incompleteBuildText),
					detailsLink, appendSizeValues, omitTitle));
		}
		if (includeCriticalChangeBadges) {
			for (MergeRequestCriticalChange change : criticalChangeInfo.criticalChanges()) {
				badges.add(buildBadge(change.criticalChangeBadgeConfigurationEntry().title(),
						createCriticalChangeBadgeUrl(linkProvider, change), detailsLink, appendSizeValues,
						omitTitle));
			}
		}
		return String.join(" ", badges);
	}

	/** The coverage badge is a metric badge, green if the coverage reaches the threshold. */
	private String createCoverageBadgeUrl(MelnevoLinkProvider linkProvider,
			@Nullable LineCoverageVotingInfo lineCoverageVotingInfo, @Nullable String incompleteBuildText) {
		TestCoverageDeltaInfo coverage = testCoverageDeltaInfo;
		ETrafficLightColor color = null;
		if (lineCoverageVotingInfo != null
				&& lineCoverageVotingInfo.getVotingRequirementsCheckerResult().isRequirementsFulfilled()) {
			color = lineCoverageVotingInfo.isPositiveVote() ? ETrafficLightColor.GREEN : ETrafficLightColor.RED;
		} else if (coverage != null && coverage.thresholdPercent() != null) {
			color = coverage.isThresholdReached() ? ETrafficLightColor.GREEN : ETrafficLightColor.RED;
		}
		String value = coverage == null || coverage.coverableLines() == 0 ? "N/A"
				: Math.round(coverage.getCoverage() * 100) + "%";
		return linkProvider.createStaticMetricBadgeUrl("Coverage of Changes", color, value, incompleteBuildText);
	}

	private static String createCriticalChangeBadgeUrl(MelnevoLinkProvider linkProvider,
			MergeRequestCriticalChange change) {
		List<MergeRequestCriticalChangeLocation> locations = change.criticalChangeLocations();
		String text = locations.size() == 1 ? "1 change" : locations.size() + " changes";
		String tooltip = locations.stream().map(MergeRequestCriticalChangeLocation::getFullLocationName)
				.collect(Collectors.joining("\n"));
		return linkProvider.createStaticCriticalChangeBadgeUrl(change.criticalChangeBadgeConfigurationEntry().title(),
				text, "orange", tooltip);
	}

	/** Builds a linked markdown image, e.g. {@code [Findings: ![Findings](image)](link)}. */
	private static String buildBadge(String title, String imageUrl, String link, boolean appendSizeValues,
			boolean omitTitle) {
		String image = "![" + title + "](" + imageUrl + ")";
		if (appendSizeValues) {
			image += IMAGE_SIZE_VALUES;
		}
		if (omitTitle) {
			return "[" + image + "](" + link + ")";
		}
		return "[" + title + ": " + image + "](" + link + ")";
	}

	/** Builds a {@link MergeRequestAnnotationInput}. */
	public static class Builder {

		private ConnectorConfiguration connector;

		private CommitDescriptor sourceCommit;

		private CommitDescriptor targetCommit;

		private MergeRequest mergeRequest;

		private MergeBaseInfo mergeBase;

		private CommitAlertsInfo commitAlertsInfo = new CommitAlertsInfo(null, 0);

		private FindingDeltaWithExclusions findingDeltaWithExclusions;

		private @Nullable ImpactedSpecItemsDelta impactedSpecItemsDelta;

		private @Nullable MergeRequestTestGapInfo testGapInfo;

		private @Nullable TestCoverageDeltaInfo testCoverageDeltaInfo;

		private MergeRequestMetricThresholdsInfo metricThresholdsInfo = new MergeRequestMetricThresholdsInfo(
				CollectionUtils.emptySet(), CollectionUtils.emptySet());

		private MergeRequestCriticalChangeInfo criticalChangeInfo = new MergeRequestCriticalChangeInfo(
				CollectionUtils.emptySet());

		private Builder() {
		}

		/** Sets the voting connector. */
		public Builder setConnectorOptions(ConnectorConfiguration connector) {
			this.connector = connector;
			return this;
		}

		/** Sets the head commit of the source branch. */
		public Builder setSourceCommit(CommitDescriptor sourceCommit) {
			this.sourceCommit = sourceCommit;
			return this;
		}

		/** Sets the compared commit of the target branch. */
		public Builder setTargetCommit(CommitDescriptor targetCommit) {
			this.targetCommit = targetCommit;
			return this;
		}

		/** Sets the merge request. */
		public Builder setMergeRequest(MergeRequest mergeRequest) {
			this.mergeRequest = mergeRequest;
			return this;
		}

		/** Sets the merge base. */
		public Builder setMergeBase(MergeBaseInfo mergeBase) {
			this.mergeBase = mergeBase;
			return this;
		}

		/** Sets the commit alerts. */
		public Builder setCommitAlertsInfo(CommitAlertsInfo commitAlertsInfo) {
			this.commitAlertsInfo = commitAlertsInfo;
			return this;
		}

		/** Sets the finding delta. */
		public Builder setFindingDeltaWithExclusions(FindingDeltaWithExclusions findingDeltaWithExclusions) {
			this.findingDeltaWithExclusions = findingDeltaWithExclusions;
			return this;
		}

		/** Sets the affected specification items. */
		public Builder setImpactedSpecItemsDelta(@Nullable ImpactedSpecItemsDelta impactedSpecItemsDelta) {
			this.impactedSpecItemsDelta = impactedSpecItemsDelta;
			return this;
		}

		/** Sets the test gaps. */
		public Builder setTestGapInfo(@Nullable MergeRequestTestGapInfo testGapInfo) {
			this.testGapInfo = testGapInfo;
			return this;
		}

		/** Sets the coverage of the changes. */
		public Builder setTestCoverageDeltaInfo(@Nullable TestCoverageDeltaInfo testCoverageDeltaInfo) {
			this.testCoverageDeltaInfo = testCoverageDeltaInfo;
			return this;
		}

		/** Sets the evaluated metric badges. */
		public Builder setMetricThresholdsInfo(MergeRequestMetricThresholdsInfo metricThresholdsInfo) {
			this.metricThresholdsInfo = metricThresholdsInfo;
			return this;
		}

		/** Sets the critical changes. */
		public Builder setCriticalChangeInfo(MergeRequestCriticalChangeInfo criticalChangeInfo) {
			this.criticalChangeInfo = criticalChangeInfo;
			return this;
		}

		/** Builds the input. */
		public MergeRequestAnnotationInput build() {
			return new MergeRequestAnnotationInput(this);
		}
	}
}
