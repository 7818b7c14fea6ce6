/*
 * Runs after a project backup import: it loads the project's configuration, checks whether the
 * project uses an S3 storage backend or has any S3 connectors, and only then calls
 * S3ForceFullSynchronization to set the project's S3 full-synchronization flag to false.
 */
package com.melnevo.index.s3;

import static org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils.getProjectConfiguration;
import static com.melnevo.index.s3.S3ProjectConfigurationUtils.getS3Connectors;
import static com.melnevo.index.s3.S3ProjectConfigurationUtils.hasS3StorageBackend;
import static org.solmerio.lib.commons.lang.ObjectUtils.requireNonNullElseThrow;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.repository.artifact_store.s3.S3ForceFullSynchronization;

import jakarta.ws.rs.NotFoundException;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

public class S3BackupImportHandler {
	private final IndexLayer indexLayer;
	private final PublicProjectId projectId;
	private final ExternalStorageLookup externalStorageLookup;

	public S3BackupImportHandler(IndexLayer indexLayer, PublicProjectId projectId,
			ExternalStorageLookup externalStorageLookup) {
		this.indexLayer = indexLayer;
		this.projectId = projectId;
		this.externalStorageLookup = externalStorageLookup;
	}

	public void afterBackupImport() throws StorageException {
		// A missing project configuration raises the runtime JAX-RS NotFoundException, not the
		// declared StorageException.
		ProjectConfiguration projectConfiguration = requireNonNullElseThrow(
				getProjectConfiguration(projectId, indexLayer),
				() -> new NotFoundException("Project with ID '%s' was not found.".formatted(projectId))
		);

		// The backend check needs the global ExternalStorageBackendIndex from the index layer as
		// well as the external storage lookup.
		boolean isUsingAwsStorageBackend = hasS3StorageBackend(
				projectConfiguration,
				indexLayer.openGlobalIndex(ExternalStorageBackendIndex.class),
				externalStorageLookup
		);
		boolean hasS3Connectors = !getS3Connectors(projectConfiguration).isEmpty();


		// Projects with no S3 involvement return here and leave the synchronization flag
		// untouched.
		if (!isUsingAwsStorageBackend && !hasS3Connectors) {
			return;
		}

		// A new synchronizer is built on each call and shares this handler's index layer and
		// lookup.
		new S3ForceFullSynchronization(indexLayer, externalStorageLookup).setS3FullSynchronization(projectId, false);
	}
}
