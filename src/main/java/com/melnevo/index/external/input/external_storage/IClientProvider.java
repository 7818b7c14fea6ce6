/*
 * A single-method hook that builds the storage client for a configuration. The upload deleter gets
 * its clients through one, and a configuration's testConnection receives one to build a client for
 * itself.
 */
package com.melnevo.index.external.input.external_storage;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides access to the suitable client for a certain {@link IExternalStorageConfiguration}.
 */
@FunctionalInterface
public interface IClientProvider {

	SimpleArtifactStoreClientBase<?> createClient(IExternalStorageConfiguration externalStorageConfiguration)
			throws StorageException, ProjectConfigurationException, RepositoryException;
}
