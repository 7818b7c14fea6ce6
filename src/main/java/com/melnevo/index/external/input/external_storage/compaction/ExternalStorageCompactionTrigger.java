/*
 * Compacts a project's external storage archives into the project mapping given as the job
 * parameter. execute loads the project configuration and its external storage backend, creates a
 * client for that backend, and lists the archives under the project's current mapping. It then
 * drops the archives that deletion markers in the project storage made obsolete. The remaining
 * archives go to ExternalStorageCompaction together with the target mapping ID. listArchives
 * chooses the S3 or file system listing from the type of the backend configuration.
 */
package com.melnevo.index.external.input.external_storage.compaction;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageDeletionMarker;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.external.input.external_storage.FileSystemExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.IExternalStorageProvider;
import com.melnevo.index.external.input.external_storage.S3ExternalStorageConfiguration;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeSynchronizerInputIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreItemData;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryIndex;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.repository.artifact_store.external_storage.file_system.FileSystemExternalStorageClient;
import com.melnevo.index.repository.artifact_store.external_storage.file_system.FileSystemExternalStorageRepositoryInfo;
import com.melnevo.index.repository.artifact_store.external_storage.s3.S3ExternalStorageConfigurator;
import com.melnevo.index.repository.artifact_store.s3.S3ArtifactStore;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.lang.ObjectUtils;

/**
 * Trigger that compacts the external storage data of a project into the
 * external storage project mapping given as job parameter.
 */
public class ExternalStorageCompactionTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws Exception {
		InternalProjectId projectId = jobDescriptor.getInternalProjectId();

		// A project without a loadable configuration fails the job with a StorageException instead
		// of continuing with null.
		ProjectConfiguration projectConfiguration = ObjectUtils.requireNonNullElseThrow(
				ProjectUtils.retrieveProjectConfig(projectId, indexLayer),
				() -> new StorageException("Failed to load project configuration for project '%s'".formatted(projectId)));

		// A project without an external storage backend fails with a
		// ProjectConfigurationException, because there would be nothing to list or compact.
		IExternalStorageConfiguration externalStorage = ExternalStorageLookup.getInstance()
				.getStorageBackend(projectConfiguration,
						(IExternalStorageProvider) indexLayer.openGlobalIndex(ExternalStorageBackendIndex.class))
				.orElseThrow(() -> new ProjectConfigurationException(
						"Project '%s' does not use external storage. Nothing to compact.".formatted(projectId)));

		// The account index is opened once and shared by client creation and by the S3 listing,
		// which needs it to generate the repository info.
		ExternalAccountIndex accountProvider = indexLayer.openGlobalIndex(ExternalAccountIndex.class);

		SimpleArtifactStoreClientBase<?> client = externalStorage.createClient(accountProvider,
				indexLayer.openGlobalIndex(ServerOptionIndex.class));
		Set<ArtifactStoreItemData> sourceArchives = listArchives(
				externalStorage, client, indexLayer.resolveProject(projectId), accountProvider, indexLayer);
		// The filtering runs before the compaction is built, so archives covered by a deletion
		// marker are never handed to it.
		sourceArchives = withoutDeletedArchives(
				sourceArchives,
				externalStorage,
				indexLayer.openProjectStorageSystem(projectId));
		// The target comes from the job parameter. Listing uses the project's own mapping ID, so
		// the source and target mappings can differ.
		ExternalStorageProjectMappingId targetMappingId = jobDescriptor.getParameterObject(ExternalStorageProjectMappingId.class);

		new ExternalStorageCompaction(externalStorage, client, sourceArchives)
				.runCompaction(targetMappingId);
		LOGGER.info("Compacted external storage data of project '{}' into mapping ID '{}'.", projectId, targetMappingId);
	}

	/**
	 * Reads the deletion markers, collects which archive paths became obsolete through them, and
	 * returns the {@code archives} without those obsolete paths.
	 */
	private static Set<ArtifactStoreItemData> withoutDeletedArchives(
			Set<ArtifactStoreItemData> archives,
			IExternalStorageConfiguration externalStorage,
			ProjectStorageSystem projectStorage) throws StorageException {
		// The markers come from the synchronizer input index named for "external-analysis-data".
		// The repository index below is opened under the same name.
		List<ExternalStorageDeletionMarker> markers = projectStorage
				.openProjectIndex(
						ArtifactStoreChangeSynchronizerInputIndex.class,
						ArtifactStoreChangeSynchronizerInputIndex.createIndexName("external-analysis-data"),
						null)
				.getDeletionMarkers();
		// With no markers, the input set is returned unchanged and the repository and archive
		// indexes are never opened.
		if (markers.isEmpty()) {
			return archives;
		}

		var repositoryIndex = projectStorage.openProjectIndex(
				ArtifactStoreRepositoryIndex.class,
				ArtifactStoreRepositoryIndex.createIndexName("external-analysis-data"),
				null);
		// Only the values of the returned map are used. Each value is a collection of paths, and
		// they are flattened into one set, so the information about which entry produced a path is
		// lost.
		Set<String> deletedPaths = ExternalStorageDeletionMarker.collectDeletedArchives(
				archives,
				markers,
				externalStorage.repositoryOrBucketName(),
				repositoryIndex,
				externalStorage.openArchiveIndex(projectStorage)).values().stream()
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());
		// Archives are matched by full path. If deletedPaths holds "m/x.zip", the archive whose
		// full path is "m/x.zip" is dropped and all others are kept. The result is a new set and
		// the input set is not changed.
		return archives.stream()
				.filter(archive -> !deletedPaths.contains(archive.getFullPath()))
				.collect(Collectors.toSet());
	}

	/** Lists all archives stored under the external storage project mapping of the project. */
	private static Set<ArtifactStoreItemData> listArchives(
			IExternalStorageConfiguration externalStorage, SimpleArtifactStoreClientBase<?> client,
			ProjectInfo project, IExternalAccountProvider accountProvider, IndexLayer indexLayer)
			throws RepositoryException, RescheduleRequestedException {
		// The switch has no default branch, so it compiles only while these two cases cover every
		// permitted subtype of the configuration type. The client is cast to the type that matches
		// its configuration, and a mismatched client throws ClassCastException.
		return switch (externalStorage) {
			case S3ExternalStorageConfiguration s3Configuration -> listS3Archives((S3ArtifactStore) client, project,
					accountProvider, s3Configuration, indexLayer);
			case FileSystemExternalStorageConfiguration fileSystemExternalStorageConfiguration -> listFileSystemArchives(
					(FileSystemExternalStorageClient) client, project, fileSystemExternalStorageConfiguration);
		};
	}

	private static Set<ArtifactStoreItemData> listS3Archives(S3ArtifactStore client, ProjectInfo project,
			IExternalAccountProvider accountProvider, S3ExternalStorageConfiguration s3Configuration,
			IndexLayer indexLayer) throws RepositoryException, RescheduleRequestedException {
		// Generating the S3 repository info from the project's IDs and mapping can throw
		// ProjectConfigurationException. The catch wraps it in a RepositoryException so that it
		// fits the declared exceptions.
		try {
			return client.findItems(
					S3ExternalStorageConfigurator.getGeneratedRepositoryInfo(project.getInternalId(),
							project.getPublicIds(), project.getExternalStorageProjectMappingId(),
							new ConfigurationInitializationContext(indexLayer, accountProvider), s3Configuration),
					Duration.ZERO).getItems();
		} catch (ProjectConfigurationException e) {
			throw new RepositoryException(e);
		}
	}

	private static Set<ArtifactStoreItemData> listFileSystemArchives(FileSystemExternalStorageClient client,
			ProjectInfo project, FileSystemExternalStorageConfiguration fileSystemConfiguration)
			throws RepositoryException {
		// The listing root is the mapping ID's string form, then "/", then the upload prefix. For
		// example, a mapping whose string form is "m1" and the prefix "uploads" give the root
		// "m1/uploads".
		return client.findItems(
				new FileSystemExternalStorageRepositoryInfo(
						project.getExternalStorageProjectMappingId() + "/" + fileSystemConfiguration.uploadPathPrefix()),
				Duration.ZERO).getItems();
	}
}
