package com.melnevo.index.repository.git.common;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change.CriticalChangeBadgesConfiguration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.VisibleForTesting;

/** Contains logic to derive enablements of ccp integrations from features, we ship. */
public class CcpIntegrationFeatureEnablements {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns whether any integration was enabled for the given connector. */
	public static boolean isAnyIntegrationEnabled(ConnectorConfiguration connector) {
		LOGGER.traceEntry("Checking if any integration is enabled on {}.", connector);
		return isAnyVotingRelevantIntegrationEnabled(connector) || isAiReviewFromCommentsEnabled(connector);
	}

	/**
	 * True when findings, testing, commit alerts, a metric badge or a critical change badge is
	 * active; agentic reviews from comments are not counted here.
	 */
	public static boolean isAnyVotingRelevantIntegrationEnabled(ConnectorConfiguration connector) {
		return isFindingsIntegrationEnabled(connector) || isTestingIntegrationEnabled(connector)
				|| isCommitAlertsIntegrationEnabled(connector) || isAnyMetricBadgeEnabled(connector)
				|| isAnyCriticalChangeBadgeEnabled(connector);
	}

	/**
	 * Off unless the connector option is explicitly set to true.
	 */
	public static boolean isAiReviewFromCommentsEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Agentic Reviews for merge requests", false, connector);
	}

	/**
	 * Findings, test gap and coverage badges also require their parent integration, so turning off
	 * the findings or testing integration hides them even if the badge option is set.
	 */
	public static boolean isAnyBadgeEnabled(ConnectorConfiguration connector) {
		return isFindingsBadgeEnabled(connector) || isTestGapBadgeEnabled(connector) || isAnyMetricBadgeEnabled(connector)
				|| isAnyCriticalChangeBadgeEnabled(connector) || isCoverageBadgeEnabled(connector);
	}

	/** Shall badges be added to merge requests as comments instead of a single description badge */
	public static boolean isAnyBadgeAsMergeRequestCommentEnabled(ConnectorConfiguration connector) {
		return isAnyBadgeEnabled(connector) && isAddingBadgeAsMergeRequestCommentEnabled(connector);
	}

	/**
	 * Only consulted through isAnyBadgeAsMergeRequestCommentEnabled, so the comment mode has no
	 * effect while no badge is enabled.
	 */
	private static boolean isAddingBadgeAsMergeRequestCommentEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Add badges in a pull request comment", false, connector);
	}

	/**
	 * Defaults to true, so a connector without this option set has the findings integration on.
	 */
	public static boolean isFindingsIntegrationEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Findings integration for merge requests", true, connector);
	}

	public static boolean isFindingsBadgeEnabled(ConnectorConfiguration connector) {
		return isFindingsIntegrationEnabled(connector)
				&& isOptionEnabled("Enable Findings Badges", true, connector);
	}

	/**
	 * Shall Melnevo vote negatively if there is a yellow/red finding for lines that were touched in this pull request.
	 * If this is enabled, a voting review will be made for the user CCP is configured with.
	 */
	public static boolean isVotingForFindingsEnabled(ConnectorConfiguration connector) {
		return isFindingsIntegrationEnabled(connector)
				&& isOptionEnabled("Enable Voting for Findings", true, connector);
	}

	/**
	 * Shall any type of voting be enabled for this connector.
	 * This is normally not configured directly, but results from the activation of specific voting options.
	 */
	public static boolean isAnyVotingEnabled(ConnectorConfiguration connector) {
		return isVotingForFindingsEnabled(connector)
				|| isVotingForTestGapsEnabled(connector)
				|| isVotingForTestCoverageEnabled(connector);
	}

	/**
	 * Also requires the findings integration; defaults to true when unset.
	 */
	public static boolean isDetailedLineCommentsForFindingsEnabled(ConnectorConfiguration connector) {
		return isFindingsIntegrationEnabled(connector)
				&& isOptionEnabled("Enable Detailed Line Comments for Findings", true, connector);
	}

	/**
	 * Parent switch for test gap, coverage badge and coverage voting options; defaults to true.
	 */
	public static boolean isTestingIntegrationEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Testing integration for merge requests", true, connector);
	}

	/**
	 * Requires the testing integration; test gap badges, comments and voting all depend on this.
	 */
	public static boolean isTestGapIntegrationEnabled(ConnectorConfiguration connector) {
		return isTestingIntegrationEnabled(connector)
				&& isOptionEnabled("Enable Test Gap integration for merge requests", true, connector);
	}

	/**
	 * Both options already require the testing integration.
	 */
	public static boolean isAnyTestCoverageOptionEnabled(ConnectorConfiguration connector) {
		return isVotingForTestCoverageEnabled(connector) || isCoverageBadgeEnabled(connector);
	}

	public static boolean isCoverageBadgeEnabled(ConnectorConfiguration connector) {
		return isTestingIntegrationEnabled(connector)
				&& isOptionEnabled("Enable Coverage of Changes Badge", false, connector);
	}

	public static boolean isTestGapBadgeEnabled(ConnectorConfiguration connector) {
		return isTestGapIntegrationEnabled(connector)
				&& isOptionEnabled("Enable Test Gap Badges", true, connector);
	}

	/**
	 * Off by default; also requires test gap integration, and through it the testing integration.
	 */
	public static boolean isTestGapLineCommentsEnabled(ConnectorConfiguration connector) {
		return isTestGapIntegrationEnabled(connector)
				&& isOptionEnabled("Add Detailed Line Comments for Test Gaps", false, connector);
	}

	public static boolean isTestGapSummaryCommentEnabled(ConnectorConfiguration connector) {
		return isTestGapIntegrationEnabled(connector)
				&& isOptionEnabled("Add Test Gaps Summary in a Single Comment", false, connector);
	}

	/**
	 * True if either test gap comment form is active.
	 */
	public static boolean isAnyTestGapCommentOptionEnabled(ConnectorConfiguration connector) {
		return isTestGapLineCommentsEnabled(connector) || isTestGapSummaryCommentEnabled(connector);
	}

	/**
	 * Shall Melnevo vote negatively if there are untested changed methods touched in this merge request.
	 * If this is enabled, a voting review will be made for the user CCP is configured with.
	 */
	public static boolean isVotingForTestGapsEnabled(ConnectorConfiguration connector) {
		return isTestGapIntegrationEnabled(connector)
				&& isOptionEnabled("Enable Voting for Test Gaps", false, connector);
	}

	/**
	 * Shall Melnevo vote negatively if the test coverage of changes in this merge request is low.
	 * If this is enabled, a voting review will be made for the user CCP is configured with.
	 */
	public static boolean isVotingForTestCoverageEnabled(ConnectorConfiguration connector) {
		return isTestingIntegrationEnabled(connector)
				&& isOptionEnabled("Enable Voting for Test Coverage", false, connector);
	}

	/**
	 * Delegates to MetricBadgesConnectorModule.
	 */
	public static boolean isAnyMetricBadgeEnabled(ConnectorConfiguration connector) {
		return MetricBadgesConnectorModule.isAnyMetricBadgeEnabled(connector);
	}

	/**
	 * Requires both the option switch and at least one configured badge, so an enabled option with
	 * an empty badge list yields false.
	 */
	public static boolean isAnyCriticalChangeBadgeEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Add Critical Change Badges to merge requests", false, connector)
				&& isAnyCriticalChangeBadgeConfigured(connector);
	}

	@VisibleForTesting
	static boolean isAnyCriticalChangeBadgeConfigured(ConnectorConfiguration connector) {
		// A badge configuration that fails to load counts as no badges configured, instead of the
		// exception propagating.
		try {
			CriticalChangeBadgesConfiguration config = VotingConnectorUtils.getCriticalChangeBadgesConfiguration(connector);
			return !config.getConfiguredBadges().isEmpty();
		} catch (ProjectConfigurationException e) {
			return false;
		}
	}

	/**
	 * Defaults to true when unset.
	 */
	public static boolean isCommitAlertsIntegrationEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Enable Commit Alerts for merge requests", true, connector);
	}

	public static boolean isCommentAggregationEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Aggregate Findings in Single Comment", true, connector);
	}

	public static boolean isIgnoreYellowFindingsForVotesEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Ignore Yellow Findings For Votes", false, connector);
	}

	public static boolean isIgnoreYellowFindingsForCommentsEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Ignore Yellow Findings For Comments", false, connector);
	}

	/**
	 * If this setting option is enabled, a voting PR review will be made for the user CCP is configured with.
	 */
	public static boolean isVotingReviewEnabled(ConnectorConfiguration connector) {
		// Independent of the findings and test gap voting options; it does not require any of
		// them.
		return isOptionEnabled("Enable pull request review", false, connector);
	}

	public static boolean isIgnoreYellowTestGapsForVotingEnabled(ConnectorConfiguration connector) {
		return isOptionEnabled("Ignore yellow Test Gaps for voting", false, connector);
	}

	/**
	 * Whether the boolean value of the given option is set to true (case-insensitive). Returns the default value if
	 * the option is not set.
	 */
	public static boolean isOptionEnabled(String optionName, boolean defaultValue, ConnectorConfiguration connector) {
		// Only a value equal to "true", ignoring case, enables the option; any other non-null
		// value such as "yes" or "1" yields false, not the default.
		String optionValue = connector.getOptionValue(optionName);
		if (optionValue == null) {
			return defaultValue;
		}
		return Boolean.parseBoolean(optionValue);
	}
}
