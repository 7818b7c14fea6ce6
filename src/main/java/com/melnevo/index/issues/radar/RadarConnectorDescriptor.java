/*
 * Configures a Radar issue-tracker connector and prepares it to run. It exposes the query, Apple
 * A3 option and issue-creation settings as options. validate checks them locally and then contacts
 * Radar. The trigger setup passes the query ID and A3 option name on to
 * RadarIssueChangeSynchronizer. A cleanup index named from the connector identifier is created and
 * also wired into the trigger, and a fixed list of Radar fields is offered for custom-field
 * selection.
 */
package com.melnevo.index.issues.radar;

import com.google.common.base.Preconditions;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.connectors.IIssueCreatingIssueTrackerConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.option.AppleA3Option;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.ICustomFieldsProvidingConnectorDescriptor;
import com.melnevo.index.issues.WorkItemChangeSynchronizerBase;
import com.melnevo.index.issues.cleanup.WorkItemCleanupIndex;
import com.melnevo.index.issues.radar.client.ERadarProblemClassification;
import com.melnevo.index.issues.radar.client.RadarClient;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.util.List;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * The connector configuration for Radar.
 */
@ConnectorDescriptor(enabledByFeatureToggle = EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES)
public class RadarConnectorDescriptor extends BugTrackerConnectorDescriptorBase implements
		ICustomFieldsProvidingConnectorDescriptor, IIssueCreatingIssueTrackerConnectorDescriptor {

	public static final String ALLOW_ISSUE_CREATION_FOR_TASKS_PARAMETER = "Allow issue creation for tasks";
	public static final String COMPONENT_FOR_ISSUE_CREATION = "Component for issue creation";
	public static final String CLASSIFICATION_FOR_ISSUE_CREATION = "Classification for issue creation";

	/**
	 * Thrown when the query ID contains any non-digit, for example "12a4" or "-12".
	 */
	@VisibleForTesting
	public static final String RADAR_QUERY_ID_INVALID_ERROR_MESSAGE = "Radar Query ID must consist of only numbers";

	/** Error message when Apple A3 option selection is missing. */
	@VisibleForTesting
	static final String APPLE_A3_OPTION_NOT_SET_ERROR_MESSAGE = "Apple A3 Option must be set.";

	/** Error message when no Radar query ID is configured. */
	@VisibleForTesting
	static final String RADAR_QUERY_NOT_SET_ERROR_MESSAGE = "Radar Query must be specified";

	public static final String RADAR_QUERY_ID_OPTION_IDENTIFIER = "Radar Query ID";


	/** List of all available Radar custom fields that can be configured by the user. */
	@VisibleForTesting
	static final List<String> CUSTOM_FIELD_NAMES =
			List.of("actionTaken", "adcNotes", "agileAttributes", "assigneeLastModifiedAt", "attachments",
					"builds", "category", "ccList", "classification", "closedAt", "componentID", "configuration",
					"configurationSummary", "counts", "dateNeededCurrent", "dateNeededOriginal", "diagnosis",
					"diagnosisHistory", "dri", "duplicateOfProblemID", "effort", "enclosureLastModified", "epm",
					"event", "failedModule", "failureDetail", "fingerprint", "fixOrder", "hasReleaseNotes",
					"hasSourceChanges", "hasWorkaround", "impact", "isApproved", "isAutoCalculated",
					"isComponentEPMOverridden", "isExternallyViewable", "isReadByAssignee", "isReadByProxy",
					"isRegressionRequired", "isSecurityDefault", "isThirdPartyAppRelated", "isUmbrella",
					"isVerifiedByTester", "keyValues", "keywordNames", "label", "labels", "milestone",
					"otherRelatedItems", "pictures", "priority", "priorityText", "productSecurity", "protectionMaskList",
					"proxy", "recentAssignees", "relatedTests", "releaseNotes", "reproducible", "resolution",
					"resolutionCode", "resolvedAt", "resolvedBy", "schedule", "securityList", "smartFields",
					"sourceChanges", "stateCode", "stateTransitionMask", "substate", "subStateCode",
					"succinctSummaryRootCause", "targetCompletionCurrent", "targetCompletionOriginal",
					"targetStartDate", "taskOrder", "tentpole", "testCase", "thirdPartyProducts",
					"umbrellaPlannedEndDate", "umbrellaPlannedStartDate", "workaround");

	/**
	 * Pattern to detect issue IDs in commits. Radar links are in the form "rdar://problem/1234" or "rdar://1234".
	 * Group 1 captures the ID.
	 */
	private static final String DEFAULT_ISSUE_PATTERN = "rdar://(?:problem/)?(\\d+)";

	/**
	 * Defaults to false. When enabled, validate requires both the component and the classification
	 * below. Changing it does not require a re-analysis.
	 */
	@ConfigExposed(name = "Allow issue creation for tasks", description = "If enabled, users will be able to create issues for tasks using this connector", changeRequiresReAnalysis = false)
	private boolean allowIssueCreationForTasks = false;

	/**
	 * Must be non-empty and all digits, for example "987654". It is passed to the synchronizer
	 * unchanged and looked up on Radar during validation.
	 */
	@ConfigExposed(name = RADAR_QUERY_ID_OPTION_IDENTIFIER, visibility = EConfigVisibility.DEFAULT, description = "The ID of the Radar query that will be used to specify the Problems that will be imported. Must already exist on Radar.")
	private @Nullable String radarQueryId;

	/**
	 * Only its name() is used, both to create the Radar client and as a trigger parameter. A null
	 * value or an empty name fails validation.
	 */
	@ConfigExposed(name = "Apple A3 Option Identifier", visibility = EConfigVisibility.DEFAULT, description = "Name of the Melnevo server option (multi-option identifier) of the Apple A3 option to use for this connector.")
	private @Nullable AppleA3Option appleA3MultiOptionIdentifier;

	/**
	 * Required only while allowIssueCreationForTasks is true; otherwise it may stay null.
	 */
	@ConfigExposed(name = COMPONENT_FOR_ISSUE_CREATION, visibility = EConfigVisibility.DEFAULT, description = "Name of the Radar component where Problems will be created with issue creation enabled.", changeRequiresReAnalysis = false)
	private @Nullable String componentForIssueCreation;

	/**
	 * Like the component, this must be set only when issue creation is enabled.
	 */
	@ConfigExposed(name = CLASSIFICATION_FOR_ISSUE_CREATION, visibility = EConfigVisibility.DEFAULT, description = "Problems will be created with this classification if issue creation is enabled", changeRequiresReAnalysis = false)
	private @Nullable ERadarProblemClassification classificationForIssueCreation;

	protected RadarConnectorDescriptor() {
		super(EIssueTracker.RADAR);
		this.crIssueInCommitPattern = DEFAULT_ISSUE_PATTERN;
		hideOption("Projects");
		autoExpose();
	}

	/**
	 * Assigns every option directly, including the inherited customFields list. Unlike the default
	 * constructor, it neither sets the commit pattern nor hides or exposes options.
	 */
	@VisibleForTesting
	protected RadarConnectorDescriptor(@Nullable String radarQueryId,
									   @Nullable AppleA3Option appleA3MultiOptionIdentifier,
									   PairList<String, Boolean> customFields,
									   boolean allowIssueCreationForTasks,
									   @Nullable String componentForIssueCreation,
									   @Nullable ERadarProblemClassification classificationForIssueCreation) {
		super(EIssueTracker.RADAR);

		this.radarQueryId = radarQueryId;
		this.appleA3MultiOptionIdentifier = appleA3MultiOptionIdentifier;
		this.customFields = customFields;
		this.allowIssueCreationForTasks = allowIssueCreationForTasks;
		this.componentForIssueCreation = componentForIssueCreation;
		this.classificationForIssueCreation = classificationForIssueCreation;
	}

	/**
	 * A successful call only proves the credentials work; the token itself is discarded. A
	 * ServiceCallException becomes a validation error that keeps the cause.
	 */
	private static void validateRadarA3Authentication(RadarClient radarClient) throws ConnectorValidationException {
		try {
			radarClient.requestAuthenticationToken();
		} catch (ServiceCallException e) {
			throw new ConnectorValidationException("Radar authentication token request failed.", e);
		}
	}

	/**
	 * The base checks run first, then the local option checks, and the network checks run last.
	 * The first failing check throws, so later checks are never reached. For example, an empty
	 * query ID is reported before any request is sent to Radar.
	 */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// The local copy keeps the null check and the later a3Option.name() call on the same
		// value.
		AppleA3Option a3Option = this.appleA3MultiOptionIdentifier;
		if (a3Option == null || StringUtils.isEmpty(a3Option.name())) {
			throw new ConnectorValidationException(APPLE_A3_OPTION_NOT_SET_ERROR_MESSAGE);
		}

		if (StringUtils.isEmpty(radarQueryId)) {
			throw new ConnectorValidationException(RADAR_QUERY_NOT_SET_ERROR_MESSAGE);
		}

		// allMatch returns true for an empty string, so this check depends on the emptiness check
		// above having already rejected "".
		if (!radarQueryId.chars().allMatch(Character::isDigit)) {
			throw new ConnectorValidationException(RADAR_QUERY_ID_INVALID_ERROR_MESSAGE);
		}

		// With creation disabled, a missing component or classification is accepted.
		if (allowIssueCreationForTasks) {
			if (StringUtils.isEmpty(componentForIssueCreation)) {
				throw new ConnectorValidationException(
						"'%s' is required when issue creation for tasks is enabled".formatted(
								COMPONENT_FOR_ISSUE_CREATION));
			}
			if (classificationForIssueCreation == null) {
				throw new ConnectorValidationException(
						"'%s' is required when issue creation for tasks is enabled".formatted(
								CLASSIFICATION_FOR_ISSUE_CREATION));
			}
		}

		// Authentication runs before the query lookup, so a credential failure gets its own
		// message rather than a generic query error. The result of getQuery is ignored; only
		// whether it throws matters. Client and storage failures are wrapped as validation errors.
		try {
			RadarClient client = RadarClient.create(
					getContext().getIndexLayer().openGlobalIndex(AccessTokenIndex.class),
					getContext().getIndexLayer().openGlobalIndex(ServerOptionIndex.class), a3Option.name());
			validateRadarA3Authentication(client);
			// Check query can be found
			client.getQuery(radarQueryId);
		} catch (BugTrackerException | StorageException e) {
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(
			TriggerBuilder<? extends WorkItemChangeSynchronizerBase<?>> issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		// This relies on validate having already rejected a null option. If it is null here, a
		// NullPointerException with this message is thrown.
		Preconditions.checkNotNull(appleA3MultiOptionIdentifier, "This should have been already validated");

		// The account identifier is set to fixed text.
		issueTrackerTriggerBuilder.setTriggerParameter("account-identifier",
				"account identifier unavailable");
		issueTrackerTriggerBuilder.setTriggerParameter(RadarIssueChangeSynchronizer.RADAR_QUERY_ID_PARAMETER_NAME,
				ITriggerParameter.of(radarQueryId));
		issueTrackerTriggerBuilder.setTriggerParameter(RadarIssueChangeSynchronizer.A3_OPTION_SELECTOR_PARAMETER,
				appleA3MultiOptionIdentifier.name());

		// Uses the same name that configureIndices gives the project index, so the synchronizer's
		// cleanup reads the index created for this connector.
		issueTrackerTriggerBuilder.resolveIndexNamePlaceholder(
				"work-item-cleanup-index-placeholder",
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// Creates the per-connector cleanup index whose name the trigger placeholder above
		// resolves to.
		indexCreator.createProjectIndex(WorkItemCleanupIndex.class,
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	@Override
	protected Class<? extends WorkItemChangeSynchronizerBase<?>> getWorkItemChangeSynchronizerClass() {
		// Links the connector to the synchronizer whose parameter names are filled in by
		// configureAdditionalIssueTrackerParameters.
		return RadarIssueChangeSynchronizer.class;
	}

	@Override
	public List<ExternalToolIssueCustomField> fetchCustomFields() {
		// Builds a new list on each call from the fixed names without contacting Radar. Each name
		// is used as both of the field's string arguments.
		return CollectionUtils.map(CUSTOM_FIELD_NAMES,
				fieldName -> new ExternalToolIssueCustomField(fieldName, fieldName, false));
	}

	/**
	 * Reflects only the flag; validate is what ensures a component and classification exist when
	 * it is true.
	 */
	public boolean isIssueCreationEnabled() {
		return allowIssueCreationForTasks;
	}

}
