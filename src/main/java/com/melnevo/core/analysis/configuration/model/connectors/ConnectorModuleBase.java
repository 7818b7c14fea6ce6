package com.melnevo.core.analysis.configuration.model.connectors;

import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

/**
 * A reusable part of connector descriptors (e.g. the account settings), referenced by a field marked with
 * {@link ExposeConnectorModule}. Its options are fields marked with the config annotation.
 */
public abstract class ConnectorModuleBase {

	/** Adds the module's indexes and triggers to the project being created. */
	protected abstract void configureProjectInternal(ProjectCreationProxy proxy)
			throws ProjectConfigurationException;

	/** Validates the module's settings. */
	protected abstract void validate(ConfigurationInitializationContext context)
			throws ConnectorValidationException;
}
