package com.melnevo.index.repository.artifact_store.external_storage;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;

import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;

/**
 * Adds the connector that reads a project's external analysis data from its external storage to the project,
 * using a descriptor whose options are generated from the external storage configuration.
 *
 * @param <C> the type of the external storage configuration
 */
public abstract class ExternalStorageConfiguratorBase<C extends IExternalStorageConfiguration> {

	private final RepositoryConnectorDescriptorBase descriptor;

	private final IExternalStorageConnectorDescriptor<C> externalStorageDescriptor;

	/** Constructor. */
	protected <D extends RepositoryConnectorDescriptorBase & IExternalStorageConnectorDescriptor<C>> ExternalStorageConfiguratorBase(
			D descriptor) {
		this.descriptor = descriptor;
		this.externalStorageDescriptor = descriptor;
	}

	/**
	 * Configures the connector for the project that the proxy creates. If the project is validated, the connector's
	 * identifier must not be used by another connector of the project.
	 */
	public void configureOnProject(ProjectCreationProxy proxy, ConfigurationInitializationContext context,
			boolean validateProject, C configuration) throws ProjectConfigurationException {
		ProjectConfiguration project = proxy.getNewProjectConfiguration();
		descriptor.setProjectId(project.getInternalId());
		descriptor.init(context);
		externalStorageDescriptor.setGeneratedOptions(project.getInternalId(), project.getPublicIds(),
				project.getExternalStorageProjectMappingId(), configuration);

		if (validateProject) {
			String identifier = descriptor.getConnectorIdentifier();
			if (project.getConnectors().stream().map(ConnectorConfiguration::getIdentifier)
					.anyMatch(identifier::equals)) {
				throw new ConnectorValidationException(
						"Connector Identifier '%s' is reserved for external storage. Please choose another identifier."
								.formatted(identifier));
			}
			descriptor.validate();
		}

		descriptor.configureProject(proxy);
	}
}
