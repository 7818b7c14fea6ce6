package com.melnevo.core.analysis.configuration;

import java.util.List;

import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * Validates that the connectors of a project configuration are consistent with each other (registered in
 * {@link ConnectorUtils}).
 */
public interface IConnectorDescriptorConsistencyValidator {

	/**
	 * Validates the given connectors.
	 *
	 * @param usesExternalStorageBackend whether the project uses an external storage backend
	 * @param projectIds                 the public ids of the project
	 * @throws ConnectorValidationException if the connectors are inconsistent
	 */
	void validate(List<ConnectorDescriptorBase> connectors, boolean usesExternalStorageBackend,
			List<PublicProjectId> projectIds) throws ConnectorValidationException;
}
