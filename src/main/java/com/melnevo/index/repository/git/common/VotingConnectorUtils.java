package com.melnevo.index.repository.git.common;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.index.repository.RepositoryOriginalPathIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.index.findings.calculation.FindingDelta;
import com.melnevo.index.merge_request.MergeRequestAnnotationInput;
import com.melnevo.index.merge_request.MergeRequestTestGapInfo;
import com.melnevo.index.merge_request.testcoverage.TestCoverageDeltaInfo;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase.SchedulingParameters;
import com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult;
import com.melnevo.index.repository.git.common.voting_info.LineCoverageVotingInfo;
import com.melnevo.index.repository.git.common.voting_info.TestGapVotingInfo;
import com.melnevo.index.requirements_tracing.merge_request.ImpactedSpecItemsDelta;
import com.melnevo.index.requirements_tracing.merge_request.MergeRequestImpactedSpecItemsCalculator;
import com.melnevo.index.requirements_tracing.merge_request.MergeRequestImpactedSpecItemsCalculatorIndexes;
import com.melnevo.index.testgap.ETestGapState;

import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.configuration.model.CollectionOptionDescriptorBase;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.BadgesConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change.CriticalChangeBadgesConfiguration;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.metric.MetricBadgesConfiguration;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase.EFindingsBadgePosition;

/**
 * Reads the merge request (voting) settings of repository connectors from their {@link ConnectorConfiguration}: which
 * connectors support merge request integration, which repository they belong to, and the option values the voting
 * and annotation triggers use.
 */
public final class VotingConnectorUtils {

	/** The option holding the repository path of the code collaboration platform connectors. */
	private static final String REPOSITORY_PATH_OPTION_NAME = GitRepositoryManagementConnectorDescriptorBase.REPOSITORY_PATH_OPTION_NAME;

	/** The option holding the Gerrit project, which is the repository path of Gerrit connectors. */
	private static final String GERRIT_PROJECT_NAME_OPTION_NAME = "Project Name";

	/** The option with the ant patterns of the files whose findings are annotated. */
	public static final String FINDINGS_ANNOTATION_INCLUDE_PATTERNS_OPTION_NAME = "Include Patterns for Findings Annotation";

	/** The option with the ant patterns of the files whose findings are not annotated. */
	public static final String FINDINGS_ANNOTATION_EXCLUDE_PATTERNS_OPTION_NAME = "Exclude Patterns for Findings Annotation";

	/** The option holding the metric badges (JSON). */
	public static final String METRIC_BADGES_OPTION_NAME = "Badges for Metrics";

	/** The option holding the metric group badges (JSON). */
	public static final String METRIC_GROUP_BADGES_OPTION_NAME = "Badges for Metric Groups";

	/** The options with the regex patterns of the build jobs that must be complete before voting. */
	public static final String BUILD_INCLUDE_PATTERNS_OPTION_NAME = "Build Include Patterns";

	/** The options with the regex patterns of the build jobs that are not waited for. */
	public static final String BUILD_EXCLUDE_PATTERNS_OPTION_NAME = "Build Exclude Patterns";

	/** The option with the regex patterns of the target branches of merge requests that are voted on. */
	public static final String VOTING_BRANCH_INCLUDE_PATTERNS_OPTION_NAME = "Include Patterns for Voting Target Branches";

	/** The option with the regex patterns of the target branches of merge requests that are not voted on. */
	public static final String VOTING_BRANCH_EXCLUDE_PATTERNS_OPTION_NAME = "Exclude Patterns for Voting Target Branches";

	/** The option with the maximal number of findings commented individually. */
	public static final String FINDINGS_LINE_COMMENTS_LIMIT_OPTION_NAME = "Limit for Detailed Line Comments for Findings";

	/** The option with the maximal number of test gaps commented individually. */
	public static final String TEST_GAPS_LINE_COMMENTS_LIMIT_OPTION_NAME = "Limit for Detailed Line Comments for Test Gaps";

	/** The number of individual line comments allowed if the connector sets no limit. */
	public static final int DEFAULT_LINE_COMMENTS_LIMIT = 50;

	/**
	 * The connector types whose descriptors support merge request integration (voting, annotations and badges). These
	 * are the connectors whose descriptors extend the vote supporting Git connector descriptor base.
	 */
	private static final Set<ERepositoryConnector> VOTE_SUPPORTING_CONNECTORS = EnumSet.of(ERepositoryConnector.GITHUB,
			ERepositoryConnector.GITLAB, ERepositoryConnector.BITBUCKET, ERepositoryConnector.BITBUCKET_SERVER,
			ERepositoryConnector.AZURE_DEVOPS_GIT, ERepositoryConnector.GERRIT, ERepositoryConnector.SCM_MANAGER,
			ERepositoryConnector.GITEA, ERepositoryConnector.ARTIFICIAL_MERGE_REQUEST);

	private VotingConnectorUtils() {
		// utility class
	}

	/**
	 * Returns whether the given connector is of a type that supports merge request integration (voting, annotations,
	 * badges), regardless of whether any integration is enabled.
	 */
	public static boolean isVotingConnector(ConnectorConfiguration connector) {
		return connector.getRepositoryType().map(VOTE_SUPPORTING_CONNECTORS::contains).orElse(false);
	}

	/**
	 * Returns whether the given connector supports merge request integration and has at least one of the integrations
	 * enabled.
	 */
	public static boolean hasMergeRequestIntegrationEnabled(ConnectorConfiguration connector) {
		return isVotingConnector(connector) && CcpIntegrationFeatureEnablements.isAnyIntegrationEnabled(connector);
	}

	/**
	 * Returns whether the project with the given configuration has a connector with enabled merge request integration.
	 * A missing configuration has none.
	 */
	public static boolean hasMergeRequestIntegrationEnabled(@Nullable ProjectConfiguration projectConfiguration) {
		return projectConfiguration != null && hasMergeRequestIntegrationEnabled(projectConfiguration.getConnectors());
	}

	private static boolean hasMergeRequestIntegrationEnabled(Collection<ConnectorConfiguration> connectors) {
		return connectors.stream().anyMatch(VotingConnectorUtils::hasMergeRequestIntegrationEnabled);
	}

	/**
	 * Returns the first of the given connectors that has merge request integration enabled and belongs to the
	 * repository with the given path, if any.
	 */
	public static Optional<ConnectorConfiguration> findVotingConnectorForRepository(
			Collection<ConnectorConfiguration> connectors, String repositoryPath) {
		return connectors.stream().filter(VotingConnectorUtils::hasMergeRequestIntegrationEnabled)
				.filter(connector -> connectorMatchesRepositoryPath(connector, repositoryPath)).findFirst();
	}

	/**
	 * Returns whether the given connector is configured for the repository with the given path (compared ignoring
	 * case). Gerrit connectors name the repository by their Gerrit project, all others by their repository path.
	 */
	public static boolean connectorMatchesRepositoryPath(ConnectorConfiguration connector, String repositoryPath) {
		String configuredPath;
		if (connector.isRepositoryType(ERepositoryConnector.GERRIT)) {
			configuredPath = connector.getOptionValue(GERRIT_PROJECT_NAME_OPTION_NAME);
		} else {
			configuredPath = connector.getOptionValue(REPOSITORY_PATH_OPTION_NAME);
		}
		return repositoryPath.equalsIgnoreCase(configuredPath);
	}

	/**
	 * Returns the critical change badges configured for the connector; an unset option yields an empty (disabled)
	 * configuration.
	 *
	 * @throws ProjectConfigurationException if the option value is no valid badge configuration
	 */
	public static CriticalChangeBadgesConfiguration getCriticalChangeBadgesConfiguration(
			ConnectorConfiguration connector) throws ProjectConfigurationException {
		return readBadgesConfiguration(connector,
				GitRepositoryManagementConnectorDescriptorBase.CRITICAL_CHANGE_BADGES_OPTION_NAME,
				CriticalChangeBadgesConfiguration.class);
	}

	/**
	 * Returns the metric badges configured for the connector; an unset option yields an empty (disabled)
	 * configuration.
	 *
	 * @throws ProjectConfigurationException if the option value is no valid badge configuration
	 */
	public static MetricBadgesConfiguration getMetricBadgesConfiguration(ConnectorConfiguration connector)
			throws ProjectConfigurationException {
		return readBadgesConfiguration(connector, METRIC_BADGES_OPTION_NAME, MetricBadgesConfiguration.class);
	}

	private static <T extends BadgesConfigurationBase<?>> T readBadgesConfiguration(ConnectorConfiguration connector,
			String optionName, Class<T> configurationClass) throws ProjectConfigurationException {
		String json = connector.getOptionValue(optionName);
		try {
			if (StringUtils.isEmpty(json)) {
				return configurationClass.getDeclaredConstructor().newInstance();
			}
			return JsonUtils.deserializeFromJson(json, configurationClass);
		} catch (JsonSerializationException e) {
			throw new ProjectConfigurationException(
					"Invalid value of option '" + optionName + "' of connector " + connector.getIdentifier() + ": "
							+ e.getMessage(),
					e);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create an empty " + configurationClass.getSimpleName(), e);
		}
	}

	/**
	 * Returns the ant patterns that select the files whose findings are annotated in merge requests. Without patterns,
	 * all files are included.
	 */
	public static IncludeExcludeAntPatternSupport getOnFileFindingsAnnotationIncludeExcludePatterns(
			ConnectorConfiguration connector) {
		return new IncludeExcludeAntPatternSupport(
				getListOptionValue(connector, FINDINGS_ANNOTATION_INCLUDE_PATTERNS_OPTION_NAME),
				getListOptionValue(connector, FINDINGS_ANNOTATION_EXCLUDE_PATTERNS_OPTION_NAME));
	}

	/** Returns the values of a list option (one per line or comma separated); an unset option has none. */
	private static List<String> getListOptionValue(ConnectorConfiguration connector, String optionName) {
		String value = connector.getOptionValue(optionName);
		if (StringUtils.isEmpty(value)) {
			return List.of();
		}
		return CollectionOptionDescriptorBase.parseStringToListOfStrings(value);
	}

	/**
	 * Returns where the findings badge is placed in the merge request description; unset or unknown values give
	 * {@link CommitVotingTriggerBase#FINDINGS_BADGE_POSITION_DEFAULT}.
	 */
	public static EFindingsBadgePosition getFindingsBadgePosition(ConnectorConfiguration connector) {
		EFindingsBadgePosition position = EnumUtils.valueOfIgnoreCase(EFindingsBadgePosition.class,
				connector.getOptionValue(CommitVotingTriggerBase.FINDINGS_BADGE_POSITION_OPTION_NAME));
		if (position == null) {
			return CommitVotingTriggerBase.FINDINGS_BADGE_POSITION_DEFAULT;
		}
		return position;
	}

	/**
	 * Returns whether the project whose meta index is given has a requirements management tool connector. A project
	 * without configuration has none, which is logged to the given logger.
	 */
	public static boolean projectHasRequirementsConnector(MetaIndex metaIndex, Logger logger)
			throws StorageException {
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		if (projectConfiguration == null) {
			logger.warn("The project has no configuration, assuming no requirements connector.");
			return false;
		}
		return projectConfiguration.getConnectors().stream()
				.anyMatch(connector -> connector.getRequirementsManagementToolType().isPresent());
	}
	/** Returns the regex patterns of the build jobs that must be complete before voting. */
	public static IncludeExcludeRegexSupport getBuildIncludeExcludePatterns(ConnectorConfiguration connector) {
		return new IncludeExcludeRegexSupport(getListOptionValue(connector, BUILD_INCLUDE_PATTERNS_OPTION_NAME),
				getListOptionValue(connector, BUILD_EXCLUDE_PATTERNS_OPTION_NAME));
	}

	/**
	 * Returns the regex patterns of the target branches whose merge requests are voted on. Without patterns, all
	 * branches are included.
	 */
	public static IncludeExcludeRegexSupport getOnBranchVoteIncludeExcludePatterns(ConnectorConfiguration connector) {
		return new IncludeExcludeRegexSupport(getListOptionValue(connector, VOTING_BRANCH_INCLUDE_PATTERNS_OPTION_NAME),
				getListOptionValue(connector, VOTING_BRANCH_EXCLUDE_PATTERNS_OPTION_NAME));
	}

	/** Returns how many findings may be commented individually before a summary warning is posted instead. */
	public static int getDetailedLineCommentsLimitForFindings(ConnectorConfiguration connector) {
		return getIntOptionValue(connector, FINDINGS_LINE_COMMENTS_LIMIT_OPTION_NAME, DEFAULT_LINE_COMMENTS_LIMIT);
	}

	/** Returns how many test gaps may be commented individually before a summary warning is posted instead. */
	public static int getDetailedLineCommentsLimitForTestGaps(ConnectorConfiguration connector) {
		return getIntOptionValue(connector, TEST_GAPS_LINE_COMMENTS_LIMIT_OPTION_NAME, DEFAULT_LINE_COMMENTS_LIMIT);
	}

	private static int getIntOptionValue(ConnectorConfiguration connector, String optionName, int defaultValue) {
		String value = connector.getOptionValue(optionName);
		if (StringUtils.isEmpty(value)) {
			return defaultValue;
		}
		return Integer.parseInt(value.trim());
	}

	/**
	 * Returns the metric group badges configured for the connector; an unset option yields an empty (disabled)
	 * configuration.
	 *
	 * @throws ProjectConfigurationException if the option value is no valid badge configuration
	 */
	public static MetricBadgesConfiguration getMetricGroupBadgesConfiguration(ConnectorConfiguration connector)
			throws ProjectConfigurationException {
		return readBadgesConfiguration(connector, METRIC_GROUP_BADGES_OPTION_NAME, MetricBadgesConfiguration.class);
	}

	/** Checks the test gap requirements of the merge request and computes the test gap vote. */
	public static TestGapVotingInfo computeTestGapVotingInfo(ProjectStorageSystem projectStorageSystem,
			@Nullable ExternalUploadsVotingCondition externalUploadsVotingCondition,
			SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input) throws StorageException {
		ETestingIntegrationRequirementsCheckerResult result = new TestingIntegrationRequirementsChecker(
				projectStorageSystem, schedulingParameters.schedulingCommit(), externalUploadsVotingCondition)
				.checkBasicRequirements(schedulingParameters, input);
		return computeTestGapVotingInfo(result, schedulingParameters, input);
	}

	/**
	 * Computes the test gap vote from the result of the requirements check. With requirements fulfilled but test gap
	 * voting disabled, the result is {@link ETestingIntegrationRequirementsCheckerResult#TEST_GAP_VOTING_DISABLED}.
	 * Yellow test gaps (untested changes) are not counted if the connector ignores them for voting.
	 */
	public static TestGapVotingInfo computeTestGapVotingInfo(ETestingIntegrationRequirementsCheckerResult result,
			SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input) {
		MergeRequestTestGapInfo testGapInfo = input.testGapInfo;
		if (!result.isRequirementsFulfilled() || testGapInfo == null) {
			return new TestGapVotingInfo(result, 0, 0);
		}
		ConnectorConfiguration connector = schedulingParameters.connector();
		if (!CcpIntegrationFeatureEnablements.isVotingForTestGapsEnabled(connector)) {
			result = ETestingIntegrationRequirementsCheckerResult.TEST_GAP_VOTING_DISABLED;
		}
		int testGaps = testGapInfo.testGapStates().getValue(ETestGapState.UNTESTED_ADDITION);
		if (!CcpIntegrationFeatureEnablements.isIgnoreYellowTestGapsForVotingEnabled(connector)) {
			testGaps += testGapInfo.testGapStates().getValue(ETestGapState.UNTESTED_CHANGE);
		}
		return new TestGapVotingInfo(result, testGaps, testGapInfo.allChangedMethods().size());
	}

	/**
	 * Checks the test coverage requirements of the merge request and computes the vote on the coverage of its changes.
	 * If coverage voting is disabled, the result is
	 * {@link ETestingIntegrationRequirementsCheckerResult#TEST_COVERAGE_VOTING_DISABLED}.
	 */
	public static LineCoverageVotingInfo computeLineCoverageVotingInfo(ProjectStorageSystem projectStorageSystem,
			@Nullable ExternalUploadsVotingCondition externalUploadsVotingCondition,
			SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input) throws StorageException {
		TestCoverageDeltaInfo coverage = input.testCoverageDeltaInfo;
		if (!CcpIntegrationFeatureEnablements.isVotingForTestCoverageEnabled(schedulingParameters.connector())) {
			return new LineCoverageVotingInfo(ETestingIntegrationRequirementsCheckerResult.TEST_COVERAGE_VOTING_DISABLED,
					0, 0);
		}
		if (coverage == null || coverage.coverableLines() == 0) {
			return new LineCoverageVotingInfo(ETestingIntegrationRequirementsCheckerResult.NO_TEST_COVERAGE, 0, 0);
		}
		ETestingIntegrationRequirementsCheckerResult result = new TestingIntegrationRequirementsChecker(
				projectStorageSystem, schedulingParameters.schedulingCommit(), externalUploadsVotingCondition)
				.checkBasicRequirements(schedulingParameters, input);
		double threshold = coverage.thresholdPercent() == null ? 0 : coverage.thresholdPercent() / 100.0;
		return new LineCoverageVotingInfo(result, coverage.getCoverage(), threshold);
	}

	/** Determines the specification items whose references the merge request changed. */
	public static ImpactedSpecItemsDelta determineImpactedSpecItemDelta(MergeBaseInfo mergeBase,
			CommitDescriptor sourceCommit, String repositoryIdentifier, ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, IParallelTaskExecutor parallelTaskExecutor)
			throws StorageException {
		return new MergeRequestImpactedSpecItemsCalculator(new MergeRequestImpactedSpecItemsCalculatorIndexes(
				sourceCommit, mergeBase, projectStorageSystem, globalStorageSystem, parallelTaskExecutor),
				repositoryIdentifier).calculateImpactedSpecItems();
	}

	/**
	 * Removes the findings in files that do not belong to the given repository from the delta. A file belongs to the
	 * repository if the repository maps its uniform path to a path of its own: at the source commit for added findings
	 * and findings in changed code, at the merge base for removed findings.
	 */
	public static FindingDelta filterFindingsOfOtherRepositories(ProjectStorageSystem projectStorageSystem,
			CommitDescriptor sourceCommit, MergeBaseInfo mergeBase, FindingDelta findingDelta,
			String repositoryIdentifier) throws StorageException {
		RepositoryOriginalPathIndex.RepositoryOriginalPathView sourcePaths = projectStorageSystem
				.openProjectIndex(RepositoryOriginalPathIndex.class, HistoryAccessOption.readCommit(sourceCommit))
				.createView(repositoryIdentifier);
		RepositoryOriginalPathIndex.RepositoryOriginalPathView mergeBasePaths = projectStorageSystem
				.openProjectIndex(RepositoryOriginalPathIndex.class,
						HistoryAccessOption.readCommit(mergeBase.getMergeBase()))
				.createView(repositoryIdentifier);
		return FindingDelta.create(filterFindingsOfRepository(findingDelta.getAddedFindings(), sourcePaths),
				filterFindingsOfRepository(findingDelta.getFindingsInChangedCode(), sourcePaths),
				filterFindingsOfRepository(findingDelta.getRemovedFindings(), mergeBasePaths));
	}

	private static List<TrackedFinding> filterFindingsOfRepository(List<TrackedFinding> findings,
			RepositoryOriginalPathIndex.RepositoryOriginalPathView repositoryPaths) throws StorageException {
		Function<TrackedFinding, String> pathOf = finding -> finding.getLocation().getUniformPath();
		Map<String, String> pathsOfRepository = repositoryPaths
				.getRepositoryPaths(CollectionUtils.map(findings, pathOf::apply));
		return CollectionUtils.filter(findings, finding -> pathsOfRepository.get(pathOf.apply(finding)) != null);
	}
}
