/*
 * Describes a Radar connector: it holds the configured components, component bundles, bundle
 * groups, keywords and Apple A3 option, checks them against the live Radar service, and passes
 * them to RadarIssueSynchronizer as trigger parameters. validate() is expected to run before
 * configureAdditionalIssueTrackerParameters, which only null-checks the A3 option that validate()
 * already rejected when null or unnamed. configureIndices creates a per-connector work-item
 * cleanup index, and the trigger setup resolves the synchronizer's index placeholder to that same
 * name. Custom fields come from a fixed list of names, not from the service.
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
import com.melnevo.core.analysis.configuration.model.option.AppleA3Option;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.ICustomFieldsProvidingConnectorDescriptor;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.cleanup.WorkItemCleanupIndex;
import com.melnevo.index.issues.radar.client.RadarClient;
import com.melnevo.index.issues.radar.model.RadarComponentBundle;
import com.melnevo.index.issues.radar.model.RadarComponentBundleGroup;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/** Descriptor for Radar connectors. */
@ConnectorDescriptor(enabledByFeatureToggle = EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES)
public class RadarConnectorDescriptor extends BugTrackerConnectorDescriptorBase
		implements ICustomFieldsProvidingConnectorDescriptor {

	/**
	 * Thrown by validate() when the A3 option is null or has an empty name.
	 */
	@VisibleForTesting
	/* package */ static final String APPLE_A3_OPTION_NOT_SET_ERROR_MESSAGE = "Apple A3 Option must be set.";

	/**
	 * Thrown by validate() when all three component-like lists are empty, the same condition the
	 * synchronizer's checkState rejects at sync time.
	 */
	@VisibleForTesting
	/* package */ static final String COMPONENT_FIELDS_MUST_BE_SET_MESSAGE = "At least one \"Component\", \"Component Bundle\", or \"Component Bundle Group\" must be specified.";

	/**
	 * Fixed Radar problem field names offered as custom fields; fetchCustomFields turns each one
	 * into a field whose id and display name are the same string.
	 */
	@VisibleForTesting
	/* package */ static final List<String> CUSTOM_FIELD_NAMES = List.of(
			"actionTaken", "adcNotes", "agileAttributes", "assigneeLastModifiedAt", "attachments",
			"builds", "category", "ccList", "classification", "closedAt", "componentID", "configuration",
			"configurationSummary", "counts", "dateNeededCurrent", "dateNeededOriginal", "diagnosis",
			"diagnosisHistory", "dri", "duplicateOfProblemID", "effort", "enclosureLastModified", "epm",
			"event", "failedModule", "failureDetail", "fingerprint", "fixOrder", "hasReleaseNotes",
			"hasSourceChanges", "hasWorkaround", "impact", "isApproved", "isAutoCalculated",
			"isComponentEPMOverridden", "isExternallyViewable", "isReadByAssignee", "isReadByProxy",
			"isRegressionRequired", "isSecurityDefault", "isThirdPartyAppRelated", "isUmbrella",
			"isVerifiedByTester", "keyValues", "keywordNames", "label", "labels", "milestone",
			"otherRelatedItems", "pictures", "priority", "priorityText", "productSecurity",
			"protectionMaskList", "proxy", "recentAssignees", "relatedTests", "releaseNotes", "reproducible",
			"resolution", "resolutionCode", "resolvedAt", "resolvedBy", "schedule", "securityList",
			"smartFields",
			"sourceChanges", "stateCode", "stateTransitionMask", "substate", "subStateCode",
			"succinctSummaryRootCause", "targetCompletionCurrent", "targetCompletionOriginal",
			"targetStartDate", "taskOrder", "tentpole", "testCase", "thirdPartyProducts",
			"umbrellaPlannedEndDate", "umbrellaPlannedStartDate", "workaround"
	);

	/** Pattern for Radar problem references in commit messages. */
	private static final String DEFAULT_ISSUE_PATTERN = "rdar://(?:problem/)?(\\d+)";

	/**
	 * Passed to RadarClient.create during validation so that client messages go to this class's
	 * log.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Read by validate() and forwarded unchanged as the synchronizer's components parameter; each
	 * entry must resolve through getComponent or validation fails.
	 */
	@ConfigExposed(name = "Components", visibility = ConfigExposed.EConfigVisibility.DEFAULT, description = """
			List of Radar Component names separated by commas or newlines.\
			 They may be specified as a base component name (e.g. "My Component"), or with a version \
			(e.g. "My Component | Version"). \
			The union of Problems from ALL Components, Component Bundles, and Component Bundle Groups specified in this connector \
			will be imported. \
			At least one "Component", "Component Bundle", or "Component Bundle Group" must be specified.\
			""")
	private List<String> components;

	/**
	 * Each bundle name is checked by looking it up and requiring an exact name match among the
	 * results.
	 */
	@ConfigExposed(name = "Component Bundles", visibility = ConfigExposed.EConfigVisibility.DEFAULT, description = """
			List of Radar Component Bundle names separated by commas or newlines.\
			 The union of Problems from ALL Components, Component Bundles, and Component Bundle Groups specified in this connector \
			will be imported. \
			At least one "Component", "Component Bundle", or "Component Bundle Group" must be specified.\
			""")
	private List<String> componentBundles;

	/**
	 * Checked like the bundles, but through findComponentBundleGroups.
	 */
	@ConfigExposed(name = "Component Bundle Groups", visibility = ConfigExposed.EConfigVisibility.DEFAULT, description = """
			List of Radar Component Bundle Group names separated by commas or newlines.\
			 The union of Problems from ALL Components, Component Bundles, and Component Bundle Groups specified in this connector \
			will be imported. \
			At least one "Component", "Component Bundle", or "Component Bundle Group" must be specified.\
			""")
	private List<String> componentBundleGroups;

	/**
	 * Defaults to empty, so the keyword check in validate() and the forwarded parameter both work
	 * when the option is never set.
	 */
	@ConfigExposed(name = "Keywords", visibility = ConfigExposed.EConfigVisibility.DEFAULT, description = "Only synchronize issues containing these keywords")
	private List<String> keywords = Collections.emptyList();

	/**
	 * Only its name() is used, both to build the client in validate() and as the synchronizer's A3
	 * option selector.
	 */
	@ConfigExposed(name = "Apple A3 Option Identifier", visibility = ConfigExposed.EConfigVisibility.DEFAULT, description = """
			Name of the Melnevo server option (multi-option identifier) of the Apple A3 option to use for this connector.""")
	private @Nullable AppleA3Option appleA3MultiOptionIdentifier;

	/**
	 * Sets the Radar commit pattern, hides the inherited option named Projects and calls
	 * autoExpose last, after both are set.
	 */
	protected RadarConnectorDescriptor() {
		super(EIssueTracker.RADAR);
		crIssueInCommitPattern = DEFAULT_ISSUE_PATTERN;
		hideOption("Projects");
		autoExpose();
	}

	/** Only for tests. */
	@VisibleForTesting
	protected RadarConnectorDescriptor(List<String> components, List<String> componentBundles,
			List<String> componentBundleGroups, List<String> keywords,
			@Nullable AppleA3Option appleA3MultiOptionIdentifier, PairList<String, Boolean> customFields) {
		// Assigns the fields directly; unlike the default constructor it sets no commit pattern
		// and calls neither hideOption nor autoExpose.
		super(EIssueTracker.RADAR);
		this.components = components;
		this.componentBundles = componentBundles;
		this.componentBundleGroups = componentBundleGroups;
		this.keywords = keywords;
		this.appleA3MultiOptionIdentifier = appleA3MultiOptionIdentifier;
		this.customFields = customFields;
	}

	/**
	 * Requests an authentication token to check that the A3 configuration is valid.
	 */
	private static void validateRadarA3Authentication(RadarClient radarClient) throws ConnectorValidationException {
		try {
			// Any ServiceCallException here is rethrown below with a Radar-specific message, so A3
			// setup failures are reported before any lookup runs.
			radarClient.requestAuthenticationToken();
		} catch (ServiceCallException e) {
			throw new ConnectorValidationException("Radar authentication token request failed.", e);
		}
	}

	private static void checkExistingAndNotAmbiguous(String elementType, String name, List<String> elementNames)
			throws ConnectorValidationException {
		// Passes only if a returned name equals the configured name exactly; if the lookup for
		// "Alpha" returned only "Alpha 2", this throws "… does not exist: Alpha".
		if (elementNames.isEmpty() || !new HashSet<>(elementNames).contains(name)) {
			throw new ConnectorValidationException(elementType + " does not exist: " + name);
		}
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Base checks run first, then the local checks that need no network, then the service
		// lookups.
		super.validate();

		// Read once into a local so the null check and the later name() calls use the same value.
		AppleA3Option a3Option = appleA3MultiOptionIdentifier;

		if (a3Option == null || StringUtils.isEmpty(a3Option.name())) {
			throw new ConnectorValidationException(APPLE_A3_OPTION_NOT_SET_ERROR_MESSAGE);
		}

		if (components.isEmpty() && componentBundles.isEmpty() && componentBundleGroups.isEmpty()) {
			throw new ConnectorValidationException(COMPONENT_FIELDS_MUST_BE_SET_MESSAGE);
		}

		// Creating the client and every lookup below can throw ServiceCallException or
		// StorageException; any not handled more specifically is wrapped at the end.
		try {
			RadarClient client = RadarClient.create(
					getContext().getIndexLayer().openGlobalIndex(AccessTokenIndex.class),
					getContext().getIndexLayer().openGlobalIndex(ServerOptionIndex.class),
					a3Option.name(), LOGGER);

			// The token request comes first so that an A3 misconfiguration gets its own message
			// instead of surfacing as a failed component or keyword lookup.
			validateRadarA3Authentication(client);

			for (String keyword : keywords) {
				// A keyword fails validation when the lookup result is empty; the first missing
				// keyword stops validation.
				if (client.findKeyword(keyword).isEmpty()) {
					throw new ConnectorValidationException("Keyword does not exist: " + keyword);
				}
			}

			for (String component : components) {
				try {
					// Only success matters; the returned component is discarded and a failure is
					// rethrown with the component's name.
					client.getComponent(component);
				} catch (ServiceCallException e) {
					throw new ConnectorValidationException("Could not find component: " + component, e);
				}
			}
			for (String componentBundleName : componentBundles) {
				// The search results are reduced to their names before the exact-match check.
				checkExistingAndNotAmbiguous(
						"Component Bundle",
						componentBundleName,
						CollectionUtils.map(client.findComponentBundles(componentBundleName),
								RadarComponentBundle::name
						)
				);
			}
			for (String componentBundleGroupName : componentBundleGroups) {
				checkExistingAndNotAmbiguous(
						"Component Bundle Group", componentBundleGroupName,
						CollectionUtils.map(client.findComponentBundleGroups(componentBundleGroupName),
								RadarComponentBundleGroup::name
						)
				);

			}
		} catch (ServiceCallException | StorageException e) {
			// Catches failures not already wrapped, such as client creation or the keyword and
			// bundle searches.
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		// Fails with a NullPointerException if this runs on a descriptor that never passed
		// validate().
		Preconditions.checkNotNull(appleA3MultiOptionIdentifier, "This should have been already validated");

		// Each parameter name matches a @StepParameter field in RadarIssueSynchronizer, which is
		// how these values reach the sync step.
		issueTrackerTriggerBuilder.setTriggerParameter(RadarIssueSynchronizer.KEYWORDS_PARAMETER_NAME,
				ITriggerParameter.of(keywords)
		);
		issueTrackerTriggerBuilder.setTriggerParameter(RadarIssueSynchronizer.COMPONENTS_PARAMETER_NAME,
				ITriggerParameter.of(components)
		);
		issueTrackerTriggerBuilder.setTriggerParameter(RadarIssueSynchronizer.COMPONENT_BUNDLES_PARAMETER_NAME,
				ITriggerParameter.of(componentBundles)
		);
		issueTrackerTriggerBuilder.setTriggerParameter(
			 RadarIssueSynchronizer.COMPONENT_BUNDLE_GROUPS_PARAMETER_NAME,
				ITriggerParameter.of(componentBundleGroups)
		);
		// Passes the option's name, which the synchronizer hands to RadarClient.create in init().
		issueTrackerTriggerBuilder.setTriggerParameter(RadarIssueSynchronizer.A3_OPTION_SELECTOR_PARAMETER,
				appleA3MultiOptionIdentifier.name());
		// Uses the same buildIndexName(getConnectorIdentifier()) as configureIndices, so the
		// synchronizer's cleanup works on the index created there; both calls must stay in step.
		issueTrackerTriggerBuilder.resolveIndexNamePlaceholder("work-item-cleanup-index-placeholder",
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// Creates the project index that the resolved placeholder in the trigger setup refers to.
		indexCreator.createProjectIndex(WorkItemCleanupIndex.class,
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	@Override
	public String getAccountIdentifier() {
		// Returns this fixed text for every Radar connector instead of a per-account value.
		return "account identifier unavailable";
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return RadarIssueSynchronizer.class;
	}

	@Override
	public List<ExternalToolIssueCustomField> fetchCustomFields() {
		// Builds a new list on each call, giving every name in CUSTOM_FIELD_NAMES the same string
		// as id and label and false as the third argument.
		return CollectionUtils.map(CUSTOM_FIELD_NAMES, fieldName -> new ExternalToolIssueCustomField(
				fieldName, fieldName, false));
	}

}
