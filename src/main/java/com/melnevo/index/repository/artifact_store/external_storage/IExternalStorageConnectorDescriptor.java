package com.melnevo.index.repository.artifact_store.external_storage;

import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;

import java.util.List;

import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * A repository connector descriptor that reads the external analysis data of a project from an external storage. Its
 * options are not configured by users but generated from the external storage configuration.
 *
 * @param <C> the type of the external storage configuration
 */
public interface IExternalStorageConnectorDescriptor<C extends IExternalStorageConfiguration> {

	/**
	 * Sets all options of the connector for the given project.
	 *
	 * @param projectMappings  the public IDs of the project
	 * @param projectMappingId the ID under which the project's data lies in the external storage
	 */
	void setGeneratedOptions(InternalProjectId internalProjectId, List<PublicProjectId> projectMappings,
			ExternalStorageProjectMappingId projectMappingId, C configuration);
}
