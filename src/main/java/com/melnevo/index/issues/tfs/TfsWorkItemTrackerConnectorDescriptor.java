/*
 * Exposes the Azure DevOps / TFS work item settings as configuration options, turns them into
 * trigger parameters for the change synchronizer and checks them before use. When the trigger is
 * configured, the area, iteration and tag filters, item types, closed states, the history and link
 * flags and the cleanup index name are written into the trigger builder. Validation first checks
 * the query values locally and then, only if custom fields are configured, loads field definitions
 * from the server. Each server access builds a new connection that shares the one retry policy,
 * and each filter use rebuilds a fresh filter object from the current field values.
 */
package com.melnevo.index.issues.tfs;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.wiql.SimpleWiqlBuilder;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.ICustomFieldsProvidingConnectorDescriptor;
import com.melnevo.index.issues.WorkItemChangeSynchronizerBase;
import com.melnevo.index.issues.cleanup.WorkItemCleanupIndex;
import com.melnevo.core.tfs.TfsHttpConnection;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.BidirectionalMap;
import org.solmerio.lib.commons.collections.CollectionUtils;

@ConnectorDescriptor
public class TfsWorkItemTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase implements
		ICustomFieldsProvidingConnectorDescriptor {

	/** {@link Logger} instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Built once per descriptor from system properties and shared by the account check and the
	 * field definition loading, so later property changes do not affect an existing instance.
	 */
	private final HttpRequestRetryPolicy httpRequestRetryPolicy = getRetryPolicy();

	/**
	 * Becomes the area included set; with the flag below each path is matched with UNDER and the
	 * matches are ORed, otherwise all paths go into a single IN clause.
	 */
	@ConfigExposed(name = "Areas", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of areas to extract work items from (full area paths). (case-insensitive)")
	private List<String> areas = CollectionUtils.emptyList();

	@ConfigExposed(name = "Include Sub-Areas", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "If checked, work items from sub-areas are retrieved as well.\n"
			+ "Otherwise, just work items exactly matching one of the area paths are retrieved.")
	private boolean includeSubAreas = false;

	/**
	 * The excluded clause is built like the included one and then negated, so an item must match
	 * the areas and not match these.
	 */
	@ConfigExposed(name = "Excluded Areas", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of areas to exclude from extracting work items (full area paths). (case-insensitive)")
	private List<String> excludedAreas = CollectionUtils.emptyList();

	@ConfigExposed(name = "Exclude Sub-Areas of Excluded Areas", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "If checked, work items from sub-areas declared in \"Excluded Areas\" are excluded as well.\n"
			+ "Otherwise, just work items exactly matching one of the area paths are excluded.")
	private boolean excludeSubAreas = false;

	/**
	 * Iterations follow the same include, exclude and recursion rules as areas, under the
	 * iteration trigger prefix.
	 */
	@ConfigExposed(name = "Iterations", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of iterations to extract work items from (full iteration paths). (case-insensitive)")
	private List<String> iterations = CollectionUtils.emptyList();

	@ConfigExposed(name = "Include Sub-Iterations", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "If checked, work items from sub-iterations are retrieved as well.\n"
			+ "Otherwise, just work items exactly matching one of the iteration paths are retrieved.")
	private boolean includeSubIterations = false;

	@ConfigExposed(name = "Excluded Iterations", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of iterations to exclude from extracting work items (full iteration paths). (case-insensitive)")
	private List<String> excludedIterations = CollectionUtils.emptyList();

	@ConfigExposed(name = "Exclude Sub-Iterations or Excluded Iterations", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "If checked, work items from sub-iterations declared in \"Excluded Iterations\" are excluded as well.\n"
			+ "Otherwise, just work items exactly matching one of the iteration paths are excluded.")
	private boolean excludeSubIterations = false;

	/**
	 * Each tag becomes a CONTAINS condition, ORed together; the excluded tags are combined the
	 * same way and negated.
	 */
	@ConfigExposed(name = "Tags", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of tags. Import work items with any of these tags only. (case-insensitive)")
	private List<String> tags = CollectionUtils.emptyList();

	@ConfigExposed(name = "Excluded Tags", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of tags. Do not import work items with any of these tags. (case-insensitive)")
	private List<String> excludedTags = CollectionUtils.emptyList();

	/**
	 * Sent as the item-type trigger parameter and also used in the account check, so a type the
	 * server rejects fails validation early.
	 */
	@ConfigExposed(name = "Item Types", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of work item types to retrieve. Leave empty for all item types. (case-insensitive)")
	private List<String> itemTypes = CollectionUtils.emptyList();

	/**
	 * Sent as the closed-state trigger parameter; these values are also checked by the query value
	 * validation.
	 */
	@ConfigExposed(name = "Closed states", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Comma-separated list of states. If a work item is in one of the following states it is considered closed. (case-sensitive)")
	private List<String> closedStates = Arrays.asList("Done", "Closed", "Resolved");

	@ConfigExposed(name = "Retrieve history", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "If checked, the full history of a work item is retrieved. This can lead to high load on the TFS-Server.")
	private boolean includeHistory = true;

	@ConfigExposed(name = "Retrieve parent links", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "If checked, any parent relationship will be retrieved. This can lead to more load on the TFS-Server.")
	private boolean includeLinks = false;

	/**
	 * The credentials module calls validateAccountDetails to check an account, keeps a trailing
	 * slash on the URI, and later supplies the account both to the trigger and to the field
	 * definition loading.
	 */
	@ExposeConnectorModule
	protected final CredentialsConnectorModule credentialsModule = new CredentialsConnectorModule(
			this::validateAccountDetails, CredentialsConnectorModule.ETrailingSlashHandling.KEEP_TRAILING_SLASH,
			CredentialsConnectorModule.EValidationScope.ACCOUNT_ONLY);

	protected TfsWorkItemTrackerConnectorDescriptor() {
		super(EIssueTracker.TFS);
		autoExpose();
	}

	/**
	 * Retry attempts and the delay in milliseconds are both read as system property values and
	 * cast to int before the policy is built.
	 */
	protected HttpRequestRetryPolicy getRetryPolicy() {
		return new HttpRequestRetryPolicy(
				(int) MelnevoSystemProperties.AZURE_DEVOPS_RETRY_ATTEMPTS.getValue(),
				Duration.ofMillis((int) MelnevoSystemProperties.AZURE_DEVOPS_RETRY_DELAY_MILLIS.getValue()));
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// The cleanup index name is derived from the connector identifier; the placeholder
		// resolution in the trigger configuration must use the same derivation, or the
		// synchronizer would point at a different index.
		indexCreator.createProjectIndex(WorkItemCleanupIndex.class,
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	@Override
	protected Class<? extends WorkItemChangeSynchronizerBase<?>> getWorkItemChangeSynchronizerClass() {
		return TfsIssueChangeSynchronizer.class;
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(
			TriggerBuilder<? extends WorkItemChangeSynchronizerBase<?>> issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		// The base parameters and the credentials go in before the TFS-specific ones, which use
		// their own parameter names.
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		credentialsModule.applyToTrigger(issueTrackerTriggerBuilder);

		// The filter writes keys such as area.included, area.include-recursive, iteration.excluded
		// and tag.included, one key per filter component.
		getFilterParameters().setTriggerParameters(issueTrackerTriggerBuilder);
		issueTrackerTriggerBuilder.setTriggerParameter("item-type", ITriggerParameter.of(itemTypes));
		issueTrackerTriggerBuilder.setTriggerParameter("closed-state", ITriggerParameter.of(closedStates));
		issueTrackerTriggerBuilder.setTriggerParameter("include-history", includeHistory);
		issueTrackerTriggerBuilder.setTriggerParameter("include-links", includeLinks);

		// Replaces the cleanup index placeholder with this connector's concrete index name, the
		// same one created in configureIndices.
		issueTrackerTriggerBuilder.resolveIndexNamePlaceholder("work-item-cleanup-index-placeholder",
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// The local check of query values runs before the custom field check, which needs a
		// network call.
		validateWiqlValues();
		validateCustomFieldsExist();
	}

	@Override
	public List<ExternalToolIssueCustomField> fetchCustomFields() throws ConnectorValidationException {
		// Performs a server request; a failure surfaces as a ConnectorValidationException.
		IWorkItemRestClient.FieldTypes fieldDefinitions = loadFieldDefinitions();
		// Maps each already configured custom field name to its user flag, so existing choices
		// survive a refresh.
		Map<String, Boolean> existingUserNameFlagByName = customFields.toMap();

		List<ExternalToolIssueCustomField> fields = new ArrayList<>();

		for (IWorkItemRestClient.FieldTypes.Type field : fieldDefinitions.getTypes()) {
			// Fields the synchronizer always queries are left out so they are not offered as
			// custom fields.
			if (TfsWorkItemChangeSynchronizerBase.FIELDS_THAT_ARE_ALWAYS_QUERIED_FROM_TFS
					.contains(field.getReferenceName())) {
				// These fields are always queried anyway
				continue;
			}

			// The display name is looked up first, then the reference name, then the identity
			// flag; for example, a field whose reference name is mapped to true and whose identity
			// flag is false yields true.
			String fieldName = field.getName();
			// Re-use the user flag of already configured custom fields, matched by name or reference name,
			// otherwise fall back to whether the field is an identity field.
			boolean isUser = existingUserNameFlagByName.getOrDefault(fieldName,
					existingUserNameFlagByName.getOrDefault(field.getReferenceName(), field.getIsIdentity()));

			fields.add(new ExternalToolIssueCustomField(field.getReferenceName(), fieldName, isUser));
		}

		return fields;
	}

	/**
	 * Validates that all specified custom fields exist in the used Azure DevOps / TFS server.
	 * - For this to work, the field definitions are loaded from the server, which requires a network call.
	 *
	 * @throws ConnectorValidationException if any of the custom fields do not exist in the server.
	 */
	private void validateCustomFieldsExist() throws ConnectorValidationException {
		// With no custom fields configured, no connection to the server is made.
		if (customFields.isEmpty()) {
			return;
		}

		BidirectionalMap<String, String> nameToReferenceNameMapping =
				loadFieldDefinitions().getNameToReferenceNameMapping();
		// A configured field counts as known if it matches either a display name or a reference
		// name; distinct reports each unknown name once.
		List<String> unknownFields = customFields.getFirstList().stream()
				.filter(name -> !nameToReferenceNameMapping.containsFirst(name)
						&& !nameToReferenceNameMapping.containsSecond(name))
				.distinct().toList();

		if (!unknownFields.isEmpty()) {
			throw new ConnectorValidationException(
					"The following custom fields do not exist on the Azure DevOps / TFS server: " + unknownFields);
		}
	}

	/**
	 * Resolves the account through the credentials module and opens a new connection on each call,
	 * so validate and fetchCustomFields each issue their own request.
	 */
	private IWorkItemRestClient.FieldTypes loadFieldDefinitions() throws ConnectorValidationException {
		ExternalAccount credentials =
				credentialsModule.resolveExternalAccount(getContext().getExternalAccountProvider());
		IWorkItemRestClient workItemRestClient = new TfsHttpConnection(credentials.uri, credentials.username,
				credentials.password, httpRequestRetryPolicy, LOGGER).createWorkItemRestClient();

		try {
			return workItemRestClient.getFieldDefinitions();
		} catch (ServiceCallException e) {
			// Wraps the service failure so callers only handle ConnectorValidationException.
			throw new ConnectorValidationException("Failed to fetch field definitions from the server.", e);
		}
	}

	/**
	 * Ensures the values used in this connector can be used in the query on the issue source.
	 */
	private void validateWiqlValues() throws ConnectorValidationException {
		// Only closed states, item types and areas are flattened and checked here. For example,
		// closed states Done and Won't Fix would report Won't Fix, since it contains a single
		// quote.
		Collection<String> invalidValues = Stream.of(closedStates, itemTypes, areas)
				.flatMap(List::stream)
				.filter(Predicate.not(SimpleWiqlBuilder::isValueValidForQuery))
				.distinct()
				.toList();
		if (!invalidValues.isEmpty()) {
			throw new ConnectorValidationException(
					"The following values may not be used in a query, as they contain ' or \": " + invalidValues);
		}
	}

	/**
	 * Checks if logging in to a TFS / Azure DevOps server is possible and work items can be retrieved with the given
	 * account details.
	 */
	protected final void validateAccountDetails(String uri, String username, String password)
			throws ConnectorValidationException {
		// Uses the URI and credentials passed in by the credentials module, not the resolved
		// account, because this runs while that module validates the entered details.
		IWorkItemRestClient workItemRestClient = new TfsHttpConnection(uri, username, password,
				httpRequestRetryPolicy, LOGGER).createWorkItemRestClient();
		AzureDevOpsIssueConnectorUtils.checkWorkItemRetrieval(uri, workItemRestClient, projects, getFilterParameters(),
				itemTypes);
	}

	/**
	 * Builds a new filter object on each call; its constructors copy the lists into hash sets, so
	 * duplicate entries collapse and later changes to these fields do not affect a filter already
	 * handed out.
	 */
	private TfsWorkItemFilterParameters getFilterParameters() {
		return new TfsWorkItemFilterParameters(
				new TfsWorkItemFilterParameters.IncludeExcludeRecursiveFilterParameters(areas, includeSubAreas,
						excludedAreas, excludeSubAreas),
				new TfsWorkItemFilterParameters.IncludeExcludeRecursiveFilterParameters(iterations, includeSubIterations,
						excludedIterations, excludeSubIterations),
				new TfsWorkItemFilterParameters.IncludeExcludeFilterParameters(tags, excludedTags));
	}
}
