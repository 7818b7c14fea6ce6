package com.melnevo.index.external.input.external_storage;

import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.artifact_store.ArchiveIndexBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeSynchronizerInputIndex;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;

import java.io.Serializable;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base interface for the different types of external storage configurations (e.g., S3, file system).
 */
@IndexValueClass(containedInBackup = true)
public sealed interface IExternalStorageConfiguration extends Serializable permits S3ExternalStorageConfiguration, FileSystemExternalStorageConfiguration {

	/**
	 * Returns an ID that identifies this storage.
	 */
	String id();

	/**
	 * Checks whether the configuration is valid.
	 */
	void validate(IExternalAccountProvider externalAccountProvider) throws ConnectorValidationException;

	/**
	 * Tests the connectivity of this storage configuration.
	 */
	void testConnection(IClientProvider clientProvider) throws ConnectorValidationException;

	/**
	 * Creates a client for the corresponding storage.
	 */
	SimpleArtifactStoreClientBase<?> createClient(IExternalAccountProvider externalAccountProvider,
			ServerOptionIndex serverOptionIndex) throws StorageException, ProjectConfigurationException;

	/**
	 * Returns the change-synchronization analysis trigger id for this storage configuration.
	 */
	TriggerId<? extends ChangeSynchronizerAnalysisStep> getChangeSynchronizerTriggerId();

	/**
	 * Returns the name of the corresponding bucket or similar resource.
	 */
	String repositoryOrBucketName();

	/**
	 * Returns the prefix of the archive paths that should be considered.
	 */
	String uploadPathPrefix();

	/**
	 * Opens the archive index for the given storage instance.
	 */
	ArchiveIndexBase openArchiveIndex(ProjectStorageSystem projectStorage) throws StorageException;

	/**
	 * Handles a changed path to synchronize for this storage configuration.
	 *
	 * @param synchronizerInputIndex supplies the synchronizer input index.
	 * @param newPathToSynchronize   the changed path.
	 * @return whether the path is permissible or not.
	 */
	boolean handleChangedPath(
			SupplierWithException<ArtifactStoreChangeSynchronizerInputIndex, StorageException> synchronizerInputIndex,
			String newPathToSynchronize)
			throws StorageException;
}
