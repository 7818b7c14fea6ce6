/*
 * Registers the filesystem connector with the project configuration, unless the feature toggle in
 * the annotation disables it. The constructor fixes the connector kind to FILE_SYSTEM, and the
 * four getters map each base step type to its filesystem subclass. The parameter and index hooks
 * each first call the base version, then add a cache index named from connectorIdentifier through
 * FileSystemCacheIndex.createIndexName. Both hooks must produce the same name, so the placeholder
 * a trigger resolves points at the index that was created.
 */
package com.melnevo.index.repository.filesystem;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.index.repository.RepositoryChangePersisterBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;

import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * SolmeRio project descriptor for the filesystem repository connector.
 */
@ConnectorDescriptor(disabledByFeatureToggle = EFeatureToggle.DISABLE_FILE_SYSTEM_CONNECTOR)
public class FileSystemRepositoryConnectorDescriptor extends FileSystemRepositoryConnectorDescriptorBase {

	public FileSystemRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.FILE_SYSTEM);
		autoExpose();
	}

	/**
	 * The four getters return classes, not instances; each of these step classes builds its own
	 * FileSystemRepositoryConnector field.
	 */
	@Override
	protected Class<? extends RepositoryChangeSynchronizerBase> getChangeSynchronizer() {
		return FileSystemChangeSynchronizer.class;
	}

	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetriever() {
		return FileSystemChangeRetriever.class;
	}

	@Override
	protected Class<? extends RepositoryChangePersisterBase> getChangePersister() {
		return FileSystemChangePersister.class;
	}

	@Override
	protected Class<? extends RepositoryContentUpdaterBase> getContentUpdater() {
		return FileSystemContentUpdater.class;
	}

	@Override
	protected void setConnectorParameters(TriggerBuilder<?> triggerBuilder,
			ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// The base parameters are applied first, and only then is the filesystem cache placeholder
		// resolved on the same trigger builder.
		super.setConnectorParameters(triggerBuilder, triggerCreator);
		// Index placeholders are resolved with a name derived from the connector identifier,
		// giving each connector its own cache index.
		triggerBuilder.resolveIndexNamePlaceholder("fs-cache-placeholder",
				FileSystemCacheIndex.createIndexName(connectorIdentifier));
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// Creates the per-connector cache index under the same name that the placeholder above
		// resolves to.
		indexCreator.createProjectIndex(FileSystemCacheIndex.class,
				FileSystemCacheIndex.createIndexName(connectorIdentifier));
	}

}
