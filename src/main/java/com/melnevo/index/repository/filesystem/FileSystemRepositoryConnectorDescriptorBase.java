package com.melnevo.index.repository.filesystem;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;

import java.io.File;
import java.net.URI;
import java.nio.file.Paths;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** The base class to create connectors for project configurations. Contains shared methods for the different file system connector variants. */
public abstract class FileSystemRepositoryConnectorDescriptorBase extends RepositoryConnectorDescriptorBase {

	/** The name of the default branch. */
	public static final String DEFAULT_BRANCH_NAME = "default";

	@ConfigExposed(name = INPUT_DIRECTORY_OPTION, description = "The directory containing the code.", required = true)
	protected String inputDir;

	/**
	 * Declared after the field that uses it; a static final String constant is a compile-time
	 * constant, so the annotation on inputDir can reference it.
	 */
	public static final String INPUT_DIRECTORY_OPTION = "Input directory";

	protected FileSystemRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType) {
		// Every file system variant starts on the fixed branch "default".
		super(connectorType, DEFAULT_BRANCH_NAME);
	}

	@Override
	protected void setConnectorParameters(TriggerBuilder<?> triggerBuilder, ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// Fails before the trigger parameter is set, so no trigger is ever built with an empty
		// input directory.
		checkNotEmpty(inputDir, INPUT_DIRECTORY_OPTION);
		triggerBuilder.setTriggerParameter("input-directory", inputDir);
		super.setConnectorParameters(triggerBuilder, triggerCreator);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// Empty or null input is rejected before the path is handed to Paths.get and the access
		// check.
		if (org.solmerio.lib.commons.string.StringUtils.isEmpty(inputDir)) {
			throw new ConnectorValidationException("Please enter an input directory path!");
		}

		try {
			ServerOptionIndex serverOptionIndex =
					getContext().getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
			// The server-wide access option is checked before the directory is touched, so a
			// disallowed path is rejected even if it exists.
			FileSystemAccessOption.getOption(serverOptionIndex).validateConnectorAccess(Paths.get(inputDir));
		} catch (StorageException e) {
			throw new ConnectorValidationException(e);
		}

		// A missing path and a regular file both fail isDirectory, so both report "Directory does
		// not exist".
		File file = new File(inputDir);
		if (!file.isDirectory()) {
			throw new ConnectorValidationException("Directory does not exist: " + inputDir);
		}
		if (!file.canRead()) {
			throw new ConnectorValidationException("Cannot read from directory: " + inputDir);
		}

	}

	/**
	 * In case of this repository connector it is not relevant if the revision string is a valid commit id because the
	 * string has not to be a valid commit id.
	 */
	@Override
	protected boolean validateRevision(String revision) {
		// Always false, so no revision string is ever accepted as a valid commit id for this
		// connector.
		return false;
	}

	@Override
	protected URI getRepositoryUri() {
		return new File(inputDir).toURI();
	}

	/** The UI passes a new branch name after the transformation was applied. We do not use branches here. */
	@Override
	protected boolean hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch(
			String preselectedUIBranchBeforeTransform) {
		// Always false because this connector has no branches to preselect.
		return false;
	}
}
