package com.melnevo.index.requirements_tracing.connectors.polarion;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.issues.WorkItemChangeSynchronizerBase;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.index.requirements_tracing.tools.polarion.client.PolarionRestClient;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionSessionException;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;
import com.melnevo.index.requirements_tracing.triggers.polarion.PolarionSpecItemChangeSynchronizer;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Descriptor of the Polarion requirements management tool connector. The account's URL is the one of the Polarion
 * application, its password a personal access token.
 */
@ConnectorDescriptor
public class PolarionRequirementsManagementToolConnectorDescriptor
		extends RequirementsManagementToolConnectorDescriptorBase {

	/** The Polarion project whose work items are imported. */
	@ConfigExposed(name = "Project ID", description = "The ID of the Polarion project to import work items from.", required = true)
	private String projectId = "";

	/** The IDs of the work item types to import; empty imports all types. */
	@ConfigExposed(name = "Work item types", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description =
			"Comma-separated IDs of the work item types to import. Leave empty for all types.")
	private List<String> workItemTypes = CollectionUtils.emptyList();

	/** The account; validation checks that the project's work item types can be read with it. */
	@ExposeConnectorModule
	protected final CredentialsConnectorModule credentialsModule = new CredentialsConnectorModule(
			this::validateAccountDetails, CredentialsConnectorModule.ETrailingSlashHandling.STRIP_TRAILING_SLASH);

	/** Constructor. */
	public PolarionRequirementsManagementToolConnectorDescriptor() {
		super(ERequirementsManagementTool.POLARION);
		autoExpose();
	}

	@Override
	protected Class<? extends WorkItemChangeSynchronizerBase<?>> getWorkItemChangeSynchronizerClass() {
		return PolarionSpecItemChangeSynchronizer.class;
	}

	/** Passes the account, the project and the work item types to the synchronizer. */
	@Override
	protected void configureAdditionalIssueTrackerParameters(
			TriggerBuilder<? extends WorkItemChangeSynchronizerBase<?>> issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
		credentialsModule.applyToTrigger(issueTrackerTriggerBuilder);
		issueTrackerTriggerBuilder.setTriggerParameter("project", ITriggerParameter.of(List.of(projectId)));
		issueTrackerTriggerBuilder.setTriggerParameter(PolarionSpecItemChangeSynchronizer.ITEM_TYPE_PARAMETER,
				ITriggerParameter.of(workItemTypes));
	}

	/** Returns the link roles between work items of the configured project. */
	public List<PolarionWorkItemLinkRole> fetchPolarionWorkItemLinkRoles()
			throws ConnectorValidationException, PolarionServerException, PolarionSessionException, InterruptedException {
		return createClient().fetchWorkItemLinkRoles(projectId);
	}

	/** Returns the work item types of the configured project. */
	public List<PolarionWorkItemType> fetchPolarionWorkItemTypes()
			throws ConnectorValidationException, PolarionServerException, PolarionSessionException, InterruptedException {
		return createClient().fetchWorkItemTypes(projectId);
	}

	private PolarionRestClient createClient() throws ConnectorValidationException {
		ExternalAccount account = credentialsModule.resolveExternalAccount(getContext().getExternalAccountProvider());
		return new PolarionRestClient(account.uri, account.password);
	}

	/** Checks that the account can read the work item types of the configured project. */
	private void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		try {
			new PolarionRestClient(url, password).fetchWorkItemTypes(projectId);
		} catch (PolarionServerException | PolarionSessionException e) {
			throw new ConnectorValidationException("Could not read project " + projectId + " from Polarion: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ConnectorValidationException("Interrupted while contacting Polarion", e);
		}
	}
}
