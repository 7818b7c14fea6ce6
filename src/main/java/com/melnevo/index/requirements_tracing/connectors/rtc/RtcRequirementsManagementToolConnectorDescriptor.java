/*
 * Configures the RTC connector for requirements tracing. The constructor hands the RTC tool kind
 * to the base class and calls autoExpose, so the annotated fields become user settings. When the
 * issue tracker trigger is built, the base parameters go in first, then the credentials, then each
 * setting under its own trigger parameter name. validate runs the base checks before checking
 * every configured link role against the RTC link role enum. The link role resolver lists all
 * roles of that enum.
 */
package com.melnevo.index.requirements_tracing.connectors.rtc;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.issues.IExternalToolLinkRoleResolverProvider;
import com.melnevo.index.issues.WorkItemChangeSynchronizerBase;
import com.melnevo.index.issues.model.ExternalToolLinkRole;
import com.melnevo.index.issues.rtc.RtcConnectorUtils;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.index.requirements_tracing.tools.rtc.model.ERtcWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.triggers.rtc.RtcSpecItemChangeSynchronizer;

import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Descriptor of the RTC requirements management tool connector.
 */
@SuppressWarnings("unused")
@ConnectorDescriptor
public class RtcRequirementsManagementToolConnectorDescriptor
		extends RequirementsManagementToolConnectorDescriptorBase implements IExternalToolLinkRoleResolverProvider {

	private static final String ITEM_TYPES_PARAMETER_NAME = "Item types";
	private static final String ITEM_TYPES_PARAMETER_DESCRIPTION = "The types of work items to retrieve. Leave empty for all item types." +
			" Specify type abbreviations used in the UI after the arrow symbol, e.g. Task -> T";

	/**
	 * Defaults to one pair mapping the type name "Task" to its abbreviation "T". The value reaches
	 * the trigger as "item-type".
	 */
	@ConfigExposed(name = ITEM_TYPES_PARAMETER_NAME, description = ITEM_TYPES_PARAMETER_DESCRIPTION, visibility =
			ConfigExposed.EConfigVisibility.ADVANCED)
	private PairList<String, String> itemTypes = PairList.from("Task", "T");

	/**
	 * Defaults to an empty list and is passed on as the "project" trigger parameter.
	 */
	@ConfigExposed(name = "Projects", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description =
			"The projects (or products) in the RTC tracker that specification items are extracted from.")
	private List<String> projects = CollectionUtils.emptyList();

	/**
	 * Null means no extra filter. It is turned into an empty string before it goes to the trigger.
	 */
	@ConfigExposed(name = "Field filter expression", visibility = ConfigExposed.EConfigVisibility.EXPERT, description =
			"A pattern to filter work items based on their fields. This is sent to the Reportable REST API and will be concatenated with a " +
					"logical AND to any existing filters.")
	protected String additionalFieldFilter = null;

	/**
	 * Each pair holds a field id or display name and whether the field is user defined. The pairs
	 * are passed on unchanged as "custom-field".
	 */
	@ConfigExposed(name = "Custom Fields", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description =
			"Custom fields to be included. This is a pair list of the field's name or id and a boolean indicating whether the field is user defined (true) " +
			"or a standard field in RTC. For standard fields, the id must be specified; for user defined fields, the display name. " +
			"Example: 'target -> false, Blocked -> true'")
	private PairList<String, Boolean> customFields = new PairList<>();

	/**
	 * Each entry must equal the readable name of an RTC link role, or validate throws. The default
	 * holds only the PARENT role's name.
	 */
	@ConfigExposed(name = "Included work item link roles", visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Links between work items to be included.")
	private List<String> additionalWorkItemLinks = List.of(ERtcWorkItemLinkRole.PARENT.getReadableLinkRole());

	/**
	 * Validates account details with RtcConnectorUtils and asks for trailing slash stripping. It
	 * also writes the credentials into the trigger.
	 */
	@ExposeConnectorModule
	protected final CredentialsConnectorModule credentialsModule = new CredentialsConnectorModule(
			RtcConnectorUtils::validateAccountDetails, CredentialsConnectorModule.ETrailingSlashHandling.STRIP_TRAILING_SLASH);

	public RtcRequirementsManagementToolConnectorDescriptor() {
		super(ERequirementsManagementTool.RTC);
		// Field initializers have already run at this point, so autoExpose sees every default
		// value set above.
		autoExpose();
	}

	@Override
	protected Class<? extends WorkItemChangeSynchronizerBase<?>> getWorkItemChangeSynchronizerClass() {
		// The base class uses this class to build the issue tracker trigger.
		return RtcSpecItemChangeSynchronizer.class;
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(
			TriggerBuilder<? extends WorkItemChangeSynchronizerBase<?>> issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		// The base parameters are set before the credentials and the RTC specific values are
		// added.
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
		credentialsModule.applyToTrigger(issueTrackerTriggerBuilder);
		issueTrackerTriggerBuilder.setTriggerParameter("project", ITriggerParameter.of(projects));
		issueTrackerTriggerBuilder.setTriggerParameter("item-type", ITriggerParameter.of(itemTypes));
		// Null becomes an empty string, so the parameter is always a plain string.
		issueTrackerTriggerBuilder.setTriggerParameter("field-filter", StringUtils.emptyIfNull(additionalFieldFilter));
		issueTrackerTriggerBuilder.setTriggerParameter("custom-field", ITriggerParameter.of(customFields));
		issueTrackerTriggerBuilder.setTriggerParameter("work-item-links", ITriggerParameter.of(additionalWorkItemLinks));
	}

	/** The link roles are those that "Included work item link roles" accepts; only "Related" links both ways. */
	@Override
	public ILinkRoleResolver getLinkRoleResolver() {
		// Builds a new list on each call, with one role per enum constant. The readable name is
		// used for both name arguments.
		return () -> Arrays.stream(ERtcWorkItemLinkRole.values()).map(role -> new ExternalToolLinkRole(
				role.getReadableLinkRole(), role.getReadableLinkRole(), role == ERtcWorkItemLinkRole.RELATED)).toList();
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Base checks run first, so their errors are reported before any link role error.
		super.validate();
		validateLinkTypes();
	}

	private void validateLinkTypes() throws ConnectorValidationException {
		// Stops at the first unknown name, for example a misspelled role. An empty list always
		// passes.
		for (String link : additionalWorkItemLinks) {
			if (ERtcWorkItemLinkRole.getTypeForReadableLinkRole(link) == null) {
				throw new ConnectorValidationException(link + " is not a valid name for a link between work items in RTC.");
			}
		}
	}
}
