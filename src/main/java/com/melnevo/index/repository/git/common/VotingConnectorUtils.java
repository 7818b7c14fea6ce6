package com.melnevo.index.repository.git.common;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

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

	/**
	 * Returns whether the project with the given configuration (of the instance configuration model) has a connector
	 * with enabled merge request integration. A missing configuration has none.
	 */
	public static boolean hasMergeRequestIntegrationEnabled(
			org.solmerio.engine.index.configuration.instance.@Nullable ProjectConfiguration projectConfiguration) {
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
}
