/*
 * Configures a connector that reads the local Git repository into which an SAP connection's
 * synchronization imports ABAP code; the repository lies under the clone directory at
 * sap.abap.system/<connection id>/git. Validation requires the selected SAP connection to be among
 * those configured in the global server options. Trigger setup passes the connection id and
 * repository type to the triggers. It also resolves the placeholders of three per-connector Git
 * indices to the same names under which configureIndices creates them. The actual work is
 * delegated to the ABAP synchronizer, retriever, persister and updater classes.
 */
package com.melnevo.index.repository.sap.abapsystem.repository;

import java.net.URI;

import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.RepositoryChangePersisterBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.GitBranchPointerIndex;
import com.melnevo.index.repository.git.GitRefUtils;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;
import com.melnevo.index.repository.sap.abapsystem.AbapRepositoryConnector;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;

/**
 * The ABAP repository connector: reads the local Git repository into which the synchronization of an SAP connection
 * imports the ABAP code of the SAP system.
 */
@ConnectorDescriptor
public class AbapRepositoryConnectorDescriptor extends RepositoryConnectorDescriptorBase {

	/** The name of the option naming the SAP connection. */
	public static final String SAP_CONNECTION_OPTION = "SAP connection";

	/** The directory of the Git repository below the directory of an SAP connection. */
	private static final String GIT_DIRECTORY = "git";

	/** The identifier of the SAP connection whose repository is read. */
	@ConfigExposed(name = SAP_CONNECTION_OPTION, description = "The SAP connection whose ABAP code is analyzed.", required = true)
	protected String sapConnection;

	/** Constructor. */
	public AbapRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.ABAP_GIT, "master");
		autoExpose();
	}

	/** Returns the location of the Git repository of the given SAP connection. */
	public static URI getGitDirPath(String sapConnectionIdentifier, ServerOptionIndex serverOptionIndex)
			throws StorageException {
		// For connection "PRD" this yields the canonical <clone
		// directory>/sap.abap.system/PRD/git. A failure to canonicalize that path surfaces as a
		// StorageException.
		return AbapRepositoryUtil.buildRepositoryLocation(sapConnectionIdentifier, GIT_DIRECTORY, serverOptionIndex)
				.toURI();
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// Checked before the existence lookup, so an empty selection gets its own message and no
		// option index is opened for it.
		if (StringUtils.isEmpty(sapConnection)) {
			throw new ConnectorValidationException("Please select an SAP connection!");
		}
		try {
			// Only ids currently configured in the server options pass, so a connector whose SAP
			// connection was deleted fails validation.
			if (!AbapSystemDescription.getConfiguredSapSystemIds(openServerOptionIndex()).contains(sapConnection)) {
				throw new ConnectorValidationException("The SAP connection '" + sapConnection + "' does not exist.");
			}
		} catch (StorageException e) {
			// A storage failure while reading the configured connections is reported as a
			// validation failure, keeping the cause.
			throw new ConnectorValidationException(e);
		}
	}

	private ServerOptionIndex openServerOptionIndex() throws StorageException {
		// The global index is opened anew on each call rather than cached in a field.
		return getContext().getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// Each index name is derived from connectorIdentifier, so every connector gets its own
		// indices. These names must stay equal to those resolved in setConnectorParameters, or the
		// triggers would use different indices than the ones created here.
		indexCreator.createProjectIndex(GitRepositoryInfoIndex.class,
				GitRepositoryInfoIndex.createIndexName(connectorIdentifier));
		indexCreator.createProjectIndex(GitBranchPointerIndex.class,
				GitBranchPointerIndex.createIndexName(connectorIdentifier));
		indexCreator.createProjectIndex(CrossRepositoryMergeRequestSourceBranchesIndex.class,
				CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(connectorIdentifier));
	}

	@Override
	protected void setConnectorParameters(TriggerBuilder<?> triggerBuilder,
			ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// Runs before the base class sets its parameters, so a missing SAP connection is reported
		// before anything else is put on the trigger.
		checkNotEmpty(sapConnection, SAP_CONNECTION_OPTION);
		super.setConnectorParameters(triggerBuilder, triggerCreator);
		// The connector reads this parameter at run time to know which SAP connection's repository
		// to use.
		triggerBuilder.setTriggerParameter(AbapRepositoryConnector.SAP_CONNECTION_IDENTIFIER_PARAMETER, sapConnection);
		triggerBuilder.setTriggerParameter(GitRepositoryConnectorDescriptorBase.GIT_CONNECTOR_TYPE_PARAMETER,
				ITriggerParameter.of(getRepositoryType()));
		// These placeholders are replaced by the same connector-specific names created in
		// configureIndices.
		triggerBuilder.resolveIndexNamePlaceholder(GitRepositoryInfoIndex.PLACEHOLDER,
				GitRepositoryInfoIndex.createIndexName(connectorIdentifier));
		triggerBuilder.resolveIndexNamePlaceholder(GitBranchPointerIndex.PLACEHOLDER,
				GitBranchPointerIndex.createIndexName(connectorIdentifier));
		triggerBuilder.resolveIndexNamePlaceholder(CrossRepositoryMergeRequestSourceBranchesIndex.PLACEHOLDER,
				CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(connectorIdentifier));
	}

	@Override
	protected boolean validateRevision(String revision) {
		// Only revisions accepted by GitRefUtils.isCommitHashOrHeadRef pass; any other string is
		// rejected.
		return GitRefUtils.isCommitHashOrHeadRef(revision);
	}

	@Override
	protected URI getRepositoryUri() throws StorageException {
		// The URI is recomputed on every call from the current clone directory option, so changing
		// that option changes where the repository is read.
		return getGitDirPath(sapConnection, openServerOptionIndex());
	}

	/** The branches of the repository are those the SAP synchronization creates; none is preselected. */
	@Override
	protected boolean hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch(String branchName) {
		return false;
	}

	/**
	 * These four classes plug the ABAP-specific steps into the base connector's change pipeline.
	 */
	@Override
	protected Class<? extends RepositoryChangeSynchronizerBase> getChangeSynchronizer() {
		return AbapChangeSynchronizer.class;
	}

	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetriever() {
		return AbapChangeRetriever.class;
	}

	@Override
	protected Class<? extends RepositoryChangePersisterBase> getChangePersister() {
		return AbapChangePersister.class;
	}

	@Override
	protected Class<? extends RepositoryContentUpdaterBase> getContentUpdater() {
		return AbapContentUpdater.class;
	}
}
