package com.melnevo.index.s3;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.external.input.external_storage.S3ExternalStorageConfiguration;

/** Finds the parts of a project configuration that read from S3. */
public final class S3ProjectConfigurationUtils {

	private S3ProjectConfigurationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the S3 connectors of the project. */
	public static List<ConnectorConfiguration> getS3Connectors(ProjectConfiguration projectConfiguration) {
		return projectConfiguration.getConnectorsByType(ERepositoryConnector.S3);
	}

	/**
	 * Returns whether the project reads its external analysis data from an S3 storage backend, either its own or the
	 * one the external storage overwrite sets.
	 */
	public static boolean hasS3StorageBackend(ProjectConfiguration projectConfiguration,
			ExternalStorageBackendIndex externalStorageBackendIndex, ExternalStorageLookup externalStorageLookup)
			throws StorageException {
		return externalStorageLookup.getStorageBackend(projectConfiguration, externalStorageBackendIndex)
				.filter(S3ExternalStorageConfiguration.class::isInstance).isPresent();
	}
}
