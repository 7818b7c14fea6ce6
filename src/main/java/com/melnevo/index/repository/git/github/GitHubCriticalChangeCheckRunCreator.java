package com.melnevo.index.repository.git.github;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.critical_changes.MergeRequestCriticalChange;
import com.melnevo.index.merge_request.critical_changes.MergeRequestCriticalChangeLocation;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase.SchedulingParameters;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.CheckRunBuilder;

/**
 * Creates the GitHub check runs for the critical change badges: one check run per configured badge whose critical
 * paths the pull request changes, named after the badge.
 */
public final class GitHubCriticalChangeCheckRunCreator {

	private GitHubCriticalChangeCheckRunCreator() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the builders of the critical change check runs of the pull request, empty if the connector enables no
	 * critical change badge or the pull request changes no critical code.
	 */
	public static List<CheckRunBuilder> initCriticalChangeCheckRuns(String contextIdentifier,
			MergeRequestAnnotationInput input, SchedulingParameters schedulingParams) {
		List<CheckRunBuilder> builders = new ArrayList<>();
		if (!CcpIntegrationFeatureEnablements.isAnyCriticalChangeBadgeEnabled(schedulingParams.connector())) {
			return builders;
		}
		for (MergeRequestCriticalChange change : input.criticalChangeInfo.criticalChanges()) {
			List<MergeRequestCriticalChangeLocation> locations = change.criticalChangeLocations();
			String title = locations.size() == 1 ? "1 critical change" : locations.size() + " critical changes";
			String summary = locations.stream().map(location -> "- " + location.getFullLocationName())
					.collect(Collectors.joining("\n"));
			builders.add(new CheckRunBuilder(input.mergeRequest.sourceHead, ECheckRunType.CRITICAL_CHANGES,
					change.criticalChangeBadgeConfigurationEntry().title())
					.withContextIdentifier(contextIdentifier)
					.withDetailsUrl(URI.create(input.createMergeRequestDetailsLink(schedulingParams.linkProvider())))
					.withConclusion(CheckRun.Conclusion.NEUTRAL).withOutputTitle(title).withOutputSummary(summary));
		}
		return builders;
	}
}
