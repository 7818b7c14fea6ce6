/*
 * Declares the RTC issue tracker connector's settings: item types, a field filter expression and
 * credentials are exposed as options. When the trigger is built they are written into trigger
 * parameters for RtcIssueChangeSynchronizer, the synchronizer class this descriptor names.
 */
package com.melnevo.index.issues.rtc;

import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.WorkItemChangeSynchronizerBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

@ConnectorDescriptor
public class RtcBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	private static final String ITEM_TYPES_PARAMETER_NAME = "Item types";
	private static final String ITEM_TYPES_PARAMETER_DESCRIPTION = "The types of work items to retrieve. Leave empty for all item types.";

	/** The different work item types to retrieve (e.g. Defect, Enhancement). */
	@ConfigExposed(
			name = ITEM_TYPES_PARAMETER_NAME,
			description = ITEM_TYPES_PARAMETER_DESCRIPTION,
			visibility = ConfigExposed.EConfigVisibility.ADVANCED)
	private List<String> itemTypes = Collections.emptyList();

	/**
	 * Left null unless configured; passed on as the "field-filter" trigger parameter, null as the empty
	 * string (no filter).
	 */
	@ConfigExposed(
			name = "Field filter expression",
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description =
					"A pattern to filter work items based on their fields. This is sent to the Reportable REST API "
							+ "and will be concatenated with a logical AND to any existing filters.")
	protected String additionalFieldFilter = null;

	/**
	 * Account details are checked by RtcConnectorUtils::validateAccountDetails; the module is
	 * built with STRIP_TRAILING_SLASH handling.
	 */
	@ExposeConnectorModule
	protected final CredentialsConnectorModule credentialsModule = new CredentialsConnectorModule(
			RtcConnectorUtils::validateAccountDetails,
			CredentialsConnectorModule.ETrailingSlashHandling.STRIP_TRAILING_SLASH);

	public RtcBugTrackerConnectorDescriptor() {
		super(EIssueTracker.RTC);
		// Runs after the field initializers, so the exposed options start from their defaults
		// (empty item list, null filter).
		autoExpose();
	}

	@Override
	protected Class<? extends WorkItemChangeSynchronizerBase<?>> getWorkItemChangeSynchronizerClass() {
		return RtcIssueChangeSynchronizer.class;
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(
			TriggerBuilder<? extends WorkItemChangeSynchronizerBase<?>> issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		// Base parameters go first, then the credentials, then the RTC-specific values.
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
		credentialsModule.applyToTrigger(issueTrackerTriggerBuilder);
		// The key must match FIELD_FILTER_PARAMETER in RtcWorkItemChangeSynchronizerBase; a null
		// filter is sent as "".
		issueTrackerTriggerBuilder.setTriggerParameter("field-filter", StringUtils.emptyIfNull(additionalFieldFilter));
		// The key must match ITEM_TYPE_PARAMETER_NAME, which fills the synchronizer's itemTypes
		// set.
		issueTrackerTriggerBuilder.setTriggerParameter("item-type", ITriggerParameter.of(itemTypes));
	}

}
