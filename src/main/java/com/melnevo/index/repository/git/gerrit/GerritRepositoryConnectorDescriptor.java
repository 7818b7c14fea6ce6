/*
 * Describes the Gerrit connector: it exposes user options, checks them against the live server and
 * turns them into trigger parameters. The project name is first normalized in initInternal, and
 * that normalized value feeds the repository URI, the Gitiles commit link templates and the
 * project lookup in validateRemoteRepository. setConnectorParameters passes project, timeout,
 * fetch flag, authentication mode and minimum creation date to GerritRepositoryConnector under
 * that class's keys. configureTriggers adds one GerritFindingBlacklistTrigger carrying voting,
 * comment, label and credential settings. The Gerrit classes returned by the getters take over
 * synchronizing, retrieving, persisting and content updating.
 */
package com.melnevo.index.repository.git.gerrit;

import com.google.common.net.UrlEscapers;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.DurationField;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.core.rest.client.authenticaton.ERestClientAuthenticationMode;
import com.melnevo.index.repository.RepositoryChangePersisterBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.VoteSupportingGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.gerrit.data.ProjectInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.lib.commons.date.EDurationUnit;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Connector descriptor for Gerrit repositories.
 */
@ConnectorDescriptor
public class GerritRepositoryConnectorDescriptor extends VoteSupportingGitRepositoryConnectorDescriptorBase {
	/**
	 * Package-visible names under which buildTrigger passes the findings annotation include and
	 * exclude patterns to the blacklist trigger.
	 */
	static final String FINDINGS_ANNOTATION_INCLUDE_PATTERNS_PARAMETER_NAME = "findings-annotation-includes";
	static final String FINDINGS_ANNOTATION_EXCLUDE_PATTERNS_PARAMETER_NAME = "findings-annotation-excludes";
	/**
	 * Parameter keys read by the blacklist trigger; buildTrigger sets each one from this
	 * descriptor's or the base descriptor's settings.
	 */
	public static final String REVIEW_LABEL_PARAMETER = "review";
	public static final String ENABLE_VOTING_PARAMETER = "enable-voting";
	public static final String DETAILED_LINE_COMMENTS_ENABLED_PARAMETER = "detailed-line-comments";
	public static final String COMMENT_AGGREGATION_ENABLED_PARAMETER = "comment-aggregation";
	public static final String IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_PARAMETER = "ignore-yellow-findings-for-comments";
	public static final String IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_PARAMETER = "ignore-yellow-findings-for-votes";


	/**
	 * Display names of the options; GERRIT_PROJECT_NAME also serves as the lookup key in the
	 * static getGerritProjectName.
	 */
	public static final String GERRIT_PROJECT_NAME = "Project Name";
	public static final String REVIEW_LABEL_DEFAULT = "Code-Review";
	public static final String REVIEW_LABEL_OPTION_NAME = "Review Label";
	public static final String MINIMUM_CHANGE_CREATION_DATE_OPTION_NAME = "Minimum Change Creation Date";
	private static final String FETCH_MERGED_CHANGES_OPTION_NAME = "Fetch Merged Changes";
	public static final String AUTHENTICATION_MODE_OPTION_NAME = "Authentication Mode";

	/**
	 * Required project name; initInternal may prepend "a/" to it before the value is used anywhere
	 * else.
	 */
	@ConfigExposed(name = GERRIT_PROJECT_NAME, visibility = ConfigExposed.EConfigVisibility.DEFAULT, description = "The Gerrit project that should be analyzed", required = true)
	private String project;

	/**
	 * Defaults to the uploader's timeout, the same default the connector uses; a value given
	 * without a unit is read as seconds. It also bounds the project listing call in existsProject.
	 */
	@ConfigExposed(name = "Read Timeout", visibility = ConfigExposed.EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The timeout used for reading data from Gerrit.")
	@DurationField(defaultUnit = EDurationUnit.SECONDS)
	private Duration readTimeout = GerritAnalysisResultUploader.UPLOAD_TIMEOUT;

	/**
	 * Used by the REST client in existsProject and passed on to both the connector and the
	 * blacklist trigger.
	 */
	@ConfigExposed(name = AUTHENTICATION_MODE_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The mode to use for authentication (choose basic fallback mode if regular basic mode does not work)")
	private ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

	/**
	 * Label passed to the blacklist trigger; it is "Code-Review" unless changed.
	 */
	@ConfigExposed(name = REVIEW_LABEL_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The review label used to upload feedback to Gerrit.")
	private String reviewLabel = REVIEW_LABEL_DEFAULT;

	/**
	 * Checked by validate and passed on through setRevisionParameter under the connector's
	 * minimum-date-or-revision key.
	 */
	@ConfigExposed(name = MINIMUM_CHANGE_CREATION_DATE_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "If this is set, the first analysis run will only consider open changes created after the given date. Changes that have been closed before the time of the first analysis run will be discarded completely.")
	private String minimumCreationDate;

	@ConfigExposed(name = FETCH_MERGED_CHANGES_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "If this is set, merged changes are also fetched.")
	private boolean fetchMergedChanges;

	/**
	 * Supplies the external account for resolveExternalAccount and applies the credentials to the
	 * blacklist trigger; trailing slashes in the configured URL are kept.
	 */
	@ExposeConnectorModule
	private final CredentialsConnectorModule credentialsModule = CredentialsConnectorModule
			.withoutValidation(CredentialsConnectorModule.ETrailingSlashHandling.KEEP_TRAILING_SLASH);

	/**
	 * autoExpose runs before the hideOption calls; each hidden option is named by its display
	 * name, so the strings must match those names exactly.
	 */
	public GerritRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GERRIT);
		autoExpose();
		hideOption("Enable Findings Badges");
		hideOption("Skip Voting on merge requests without relevant changes");
		hideOption("Enable Test Gap Badges");
		hideOption("Add Detailed Line Comments for Test Gaps");
		hideOption("Add Test Gaps Summary in a Single Comment");
		hideOption("Enable Agentic Reviews for merge requests");
	}

	@Override
	protected ExternalAccount resolveExternalAccount() throws ConnectorValidationException {
		// The account comes from the credentials module through the context's account provider;
		// existsProject uses it for its REST client.
		return credentialsModule.resolveExternalAccount(getContext().getExternalAccountProvider());
	}

	@Override
	public Class<? extends RepositoryChangeSynchronizerBase> getChangeSynchronizer() {
		return GerritChangeSynchronizer.class;
	}

	@Override
	public Class<? extends RepositoryChangeRetrieverBase> getChangeRetriever() {
		return GerritChangeRetriever.class;
	}

	@Override
	protected Class<? extends RepositoryChangePersisterBase> getChangePersister() {
		return GerritChangePersister.class;
	}

	@Override
	protected Class<? extends RepositoryContentUpdaterBase> getContentUpdater() {
		return GerritContentUpdater.class;
	}

	@Override
	protected void setConnectorParameters(TriggerBuilder<?> triggerBuilder, ConnectorDescriptorBase.ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		// Each key matches a field of GerritRepositoryConnector, which is how these values reach
		// the connection. The authentication mode is wrapped with ITriggerParameter.of, while the
		// other values are passed directly. The base class adds its own parameters last.
		triggerBuilder.setTriggerParameter(GerritRepositoryConnector.GERRIT_PROJECT_PARAMETER, project);
		triggerBuilder.setTriggerParameter(GerritRepositoryConnector.READ_TIMEOUT_PARAMETER, readTimeout);
		triggerBuilder.setTriggerParameter(GerritRepositoryConnector.FETCH_MERGED_CHANGES, fetchMergedChanges);
		triggerBuilder.setTriggerParameter(GerritRepositoryConnector.AUTHENTICATION_MODE_PARAMETER, ITriggerParameter.of(authenticationMode));
		setRevisionParameter(MINIMUM_CHANGE_CREATION_DATE_OPTION_NAME,
				GerritRepositoryConnector.MINIMUM_CREATION_DATE_OR_REVISION_PARAMETER, minimumCreationDate,
				triggerBuilder, triggerCreator);
		super.setConnectorParameters(triggerBuilder, triggerCreator);
	}

	/**
	 * Example of the rule: "a/foo" becomes "a/a/foo", while "a/a/foo" and "b/foo" stay as they
	 * are. The check ignores case, so "A/foo" becomes "a/A/foo". The normalization runs before
	 * super.initInternal.
	 */
	@Override
	protected void initInternal() {
		// Projects starting with a/ need to be prefixed with an additional a/.
		if (StringUtils.startsWithIgnoreCase(project, "a/") && !StringUtils.startsWithIgnoreCase(project, "a/a/")) {
			project = "a/" + project;
		}

		super.initInternal();
	}

	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		// Uses super.getRepositoryUri rather than this class's override, which would already end
		// in the project. The result joins the server URI, the Gitiles plugin path, the project
		// and the "+/{commitId}" placeholder.
		return concatenateNonEmptyWithSlash(super.getRepositoryUri().toString(), "plugins/gitiles", project,
				"+/{commitId}");
	}

	@Override
	protected String getCommitInMergeRequestLinkTemplate() throws ConnectorValidationException {
		// Commits inside a merge request link to the same Gitiles template as plain commits.
		return getCommitLinkTemplate();
	}

	@Override
	protected void validateRemoteRepository(URI repositoryUri) throws RepositoryException, ConnectorValidationException {
		// The local empty check runs first, so no network call is made without a project.
		// existsProject then queries the server, and the base validation runs only if the project
		// was found.
		if (org.solmerio.lib.commons.string.StringUtils.isEmpty(project)) {
			throw new ConnectorValidationException("No Gerrit project was specified");
		}
		if (!existsProject()) {
			throw new ConnectorValidationException(
					"The specified project '" + project + "' is not a valid Gerrit project");
		}

		super.validateRemoteRepository(repositoryUri);
	}

	/**
	 * Creates a fresh REST client from the resolved account, with an empty list, the read timeout
	 * and the authentication mode. It lists every project and scans the list for a match. A failed
	 * listing becomes ConnectorValidationException carrying the service message, and no match
	 * returns false.
	 */
	private boolean existsProject() throws ConnectorValidationException {
		ExternalAccount externalAccount = resolveExternalAccount();
		GerritRestClient gerritRestClient = new GerritRestClient(externalAccount.uri, externalAccount.username,
				externalAccount.password, Collections.emptyList(), readTimeout, authenticationMode);
		List<ProjectInfo> projects;
		try {
			projects = gerritRestClient.getProjects();
		} catch (ServiceCallException e) {
			throw new ConnectorValidationException("Could not list the Gerrit projects: " + e.getMessage(), e);
		}
		// Project ids are the URL-escaped project names without the additional a/ prefix.
		for (ProjectInfo projectInfo : projects) {
			// stripPrefix removes one leading "a/", and the path-segment escaper turns "/" into
			// "%2F". For example, "a/a/grp/x" becomes "a/grp/x" and then "a%2Fgrp%2Fx", which is
			// compared exactly against each id.
			if (projectInfo.getId().equals(
					UrlEscapers.urlPathSegmentEscaper().escape(org.solmerio.lib.commons.string.StringUtils.stripPrefix(project, "a/")))) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void configureTriggers(ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// The base triggers are configured first. The blacklist trigger's commit-tree placeholder
		// is then bound to this repository's commit tree index name, and the trigger is created
		// only if no trigger with the same id already exists, so running this again adds no
		// duplicate.
		super.configureTriggers(triggerCreator);

		TriggerBuilder<GerritFindingBlacklistTrigger> blackListFindingTriggerBuilder = buildTrigger();
		blackListFindingTriggerBuilder.resolveIndexNamePlaceholder("commit-tree-placeholder",
				CommitTreeIndex.getIndexNameForRepository(connectorIdentifier));
		if (!triggerCreator.isTriggerAlreadyCreated(blackListFindingTriggerBuilder.getTriggerId())) {
			triggerCreator.createTrigger(blackListFindingTriggerBuilder);
		}
	}

	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		// Merge request annotations for Gerrit are uploaded by GerritAnalysisResultUploadTrigger.
		return GerritAnalysisResultUploadTrigger.class;
	}

	/**
	 * Builds a change-processor trigger that may run in parallel. Voting and detailed line
	 * comments are each set true only when findings integration is also on; for example, voting
	 * enabled with integration off gives false. Comment aggregation and the yellow-finding flags
	 * are passed unchanged.
	 */
	private TriggerBuilder<GerritFindingBlacklistTrigger> buildTrigger() {
		TriggerBuilder<GerritFindingBlacklistTrigger> trigger = TriggerBuilder
				.ofChangeProcessor(GerritFindingBlacklistTrigger.class).withConcurrency(ETriggerConcurrency.PARALLEL);
		trigger.setTriggerParameter(IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_PARAMETER, ignoreYellowFindingsForVotesEnabled);
		trigger.setTriggerParameter(IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_PARAMETER, ignoreYellowFindingsForCommentsEnabled);
		trigger.setTriggerParameter(ENABLE_VOTING_PARAMETER, this.findingsIntegrationEnabled && this.findingsVotingEnabled);
		trigger.setTriggerParameter(DETAILED_LINE_COMMENTS_ENABLED_PARAMETER, this.findingsIntegrationEnabled && this.findingsDetailedLineCommentsEnabled);
		trigger.setTriggerParameter(COMMENT_AGGREGATION_ENABLED_PARAMETER, this.commentAggregationEnabled);
		trigger.setTriggerParameter(REVIEW_LABEL_PARAMETER, reviewLabel);
		trigger.setTriggerParameter(GerritRepositoryConnector.AUTHENTICATION_MODE_PARAMETER, ITriggerParameter.of(authenticationMode));
		credentialsModule.applyToTrigger(trigger);
		trigger.setTriggerParameter(FINDINGS_ANNOTATION_INCLUDE_PATTERNS_PARAMETER_NAME, ITriggerParameter.of(findingsAnnotationIncludePatterns));
		trigger.setTriggerParameter(FINDINGS_ANNOTATION_EXCLUDE_PATTERNS_PARAMETER_NAME, ITriggerParameter.of(findingsAnnotationExcludePatterns));
		return trigger;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// The base validation runs first; the minimum creation date is then checked as a revision
		// or a date, with the connector's parameter key used for reporting.
		super.validate();
		validateRevisionOrDate(minimumCreationDate, GerritRepositoryConnector.MINIMUM_CREATION_DATE_OR_REVISION_PARAMETER);
	}

	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		try {
			return new URI(org.solmerio.lib.commons.string.StringUtils.ensureEndsWith(super.getRepositoryUri().toString(), "/"))
					.resolve(org.solmerio.lib.commons.string.StringUtils.ensureEndsWith(project, "/"));
		} catch (URISyntaxException e) {
			throw new ConnectorValidationException("Could not resolve repository URI "
					+ org.solmerio.lib.commons.string.StringUtils.ensureEndsWith(super.getRepositoryUri().toString(), "/") + " and project "
					+ project, e);
		}
	}

	/**
	 * Returns the project after any "a/" prefixing done by initInternal.
	 */
	public String getGerritProjectName() {
		return project;
	}

	/**
	 * Reads the raw option value by display name from a stored configuration, so no "a/"
	 * normalization is applied.
	 */
	public static String getGerritProjectName(ConnectorConfiguration connectorConfiguration) {
		return connectorConfiguration.getOptionValue(GERRIT_PROJECT_NAME);
	}

	/**
	 * Sets the field directly; the "a/" rule is applied only if initInternal runs afterwards.
	 */
	@VisibleForTesting
	public void setGerritProjectName(String projectName) {
		this.project = projectName;
	}
}
