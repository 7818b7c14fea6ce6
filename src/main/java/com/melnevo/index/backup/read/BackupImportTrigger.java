package com.melnevo.index.backup.read;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.migration.StorageMigrator;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.transaction.TransactionHandler;
import org.solmerio.engine.persistence.store.util.StoreFactory;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.index.backup.BackupTargetFactory;
import com.melnevo.index.backup.BackupUtils;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.MigratedZipFile;
import com.melnevo.index.backup.TemporaryFileIndex;
import com.melnevo.service.admin.SchedulerControlService.ESchedulerCommand;

/**
 * Imports the backups of the {@link BackupImportStatus} stored under the job parameter (the import ID) in the
 * {@link BackupImportStatusIndex}. Each backup is imported in a transaction: the global data (if requested) and the
 * projects of the backup are written to a transactional view of the storage, which is committed only if the import
 * of that backup succeeded. Projects missing on this instance are created from their configuration in the backup
 * (unless new projects are skipped); the stores of the backup are then imported into the projects, which analyze
 * their data anew.
 */
public class BackupImportTrigger extends MaintenanceTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws SolmeRioException, IOException, MigrationException, ExecutionCanceledException {
		String importId = jobDescriptor.getParameter();
		BackupImportStatus status = indexLayer.openGlobalIndex(BackupImportStatusIndex.class).getValue(importId);
		if (status == null) {
			throw new StorageException("No backup import with ID " + importId + " is known.");
		}
		try {
			for (String uri : status.getBackupImportOptions().getImportUris()) {
				verifyNotCanceled();
				importBackup(uri, status, importId);
			}
			status.finish();
		} catch (ExecutionCanceledException e) {
			status.setStatusAndMessage(EBackupStatus.FAILURE, "Backup import canceled");
			throw e;
		} catch (SolmeRioException | IOException | MigrationException | RuntimeException e) {
			status.setStatusAndMessage(EBackupStatus.FAILURE, "Backup import failed: " + e.getMessage());
			throw e;
		} finally {
			storeStatus(importId, status);
		}
	}

	/** Imports the backup at the given URI and commits it if nothing failed. */
	private void importBackup(String uri, BackupImportStatus status, String importId)
			throws SolmeRioException, IOException, MigrationException, ExecutionCanceledException {
		BackupImportOptions options = status.getBackupImportOptions();
		status.setStatusMessage("Reading backup " + uri);
		storeStatus(importId, status);
		IBackupTarget target = BackupTargetFactory.getReadTarget(uri,
				indexLayer.openGlobalIndex(ExternalAccountIndex.class),
				indexLayer.openGlobalIndex(TemporaryFileIndex.class), options.getInstanceCredentials(), LOGGER, this,
				status::setStatusMessage);

		List<ProjectInfo> importedProjects;
		try (MigratedZipFile backupFile = new MigratedZipFile(target.getReadChannel())) {
			EStorageSystemVersion sourceVersion = readStorageVersion(backupFile);
			EncryptionAwareStoreImporter storeImporter = new EncryptionAwareStoreImporter(backupFile,
					readEncryptedStores(backupFile));
			StoreFactory storeFactory = new StoreFactory();
			TransactionHandler transactionHandler = new TransactionHandler(indexLayer.getStorageCacheProvider(),
					storeFactory);
			LocalMessageBroker messageBroker = new LocalMessageBroker();
			IndexLayer transactionalIndexLayer = new IndexLayer(
					transactionHandler.decorate(indexLayer.getRawStorageSystemProvider()),
					StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);

			if (options.isImportGlobalData()) {
				new GlobalStoreImporter(this, transactionHandler, transactionalIndexLayer, backupFile, storeImporter,
						backupFile.getVersion(), indexLayer, new StorageMigrator(sourceVersion, storeFactory))
						.handleGlobalData(status);
				if (hasFailedGlobalData(status)) {
					// the global importer has rolled back the transaction already
					return;
				}
			}
			if (options.isEnableShadowMode()) {
				enableShadowMode(transactionalIndexLayer);
			}
			importedProjects = importProjects(backupFile, transactionalIndexLayer, sourceVersion, storeFactory,
					storeImporter, status);
			transactionHandler.commit();
		}

		for (ProjectInfo project : importedProjects) {
			SchedulerCommunicator.sendSchedulerCommand(indexLayer.getMessageBroker(), ESchedulerCommand.RELOAD,
					project.getInternalId().toString());
		}
		if (options.isDeleteAfterImport()) {
			target.deleteBackupFile();
		}
	}

	/**
	 * Creates the missing projects of the backup and imports their stores. Returns the projects whose data was
	 * imported.
	 */
	private List<ProjectInfo> importProjects(MigratedZipFile backupFile, IndexLayer transactionalIndexLayer,
			EStorageSystemVersion sourceVersion, StoreFactory storeFactory,
			EncryptionAwareStoreImporter storeImporter, BackupImportStatus status)
			throws StorageException, IOException, ExecutionCanceledException {
		ProjectStoreImporter projectStoreImporter = new ProjectStoreImporter(transactionalIndexLayer, this, Map.of(),
				sourceVersion, storeFactory, storeImporter);
		List<ProjectInfo> importedProjects = new ArrayList<>();
		for (ProjectConfiguration configuration : readProjectConfigurations(backupFile)) {
			verifyNotCanceled();
			PublicProjectId projectId = configuration.getPrimaryPublicId();
			BackupImportStatus.ImportProgress progress = status.getOrCreateProjectStatus(projectId);
			Optional<ProjectInfo> existingProject = transactionalIndexLayer.openProjectIndex()
					.tryResolveProject(projectId);
			if (existingProject.isEmpty()) {
				if (status.getBackupImportOptions().isSkipNewProjects()) {
					progress.setStatusMessage("Skipped, as the project does not exist on this instance");
					progress.setStatus(EBackupStatus.SUCCESS);
					continue;
				}
				progress.setStatusMessage("Creating project");
				try {
					new ProjectCreator(transactionalIndexLayer, Optional.empty(), EInitializationReason.BACKUP)
							.createProject(configuration, false, false, false);
				} catch (ProjectConfigurationException | TriggerCompilationException e) {
					progress.setFailed("The project could not be created: " + e.getMessage());
					continue;
				}
			}
			ProjectInfo project = transactionalIndexLayer.openProjectIndex().resolveProject(projectId);
			status.addImportedProject(projectId);
			projectStoreImporter.importStoresForProject(project, existingProject.isPresent(), progress, backupFile);
			status.addUpdatedProject(project.getInternalId());
			importedProjects.add(project);
		}
		return importedProjects;
	}

	/** Reads the configurations of the projects in the backup, those without parent project first. */
	private static List<ProjectConfiguration> readProjectConfigurations(MigratedZipFile backupFile)
			throws IOException {
		List<ProjectConfiguration> configurations = new ArrayList<>();
		for (ZipArchiveEntry entry : backupFile.getEntries()) {
			String name = entry.getName();
			if (!name.endsWith(BackupUtils.PROJECT_CONFIGURATION_ENTRY_SUFFIX)
					|| name.indexOf('/') != name.lastIndexOf('/') || BackupUtils.isGlobalDataPath(name)) {
				continue;
			}
			try {
				configurations.add(JsonUtils.deserializeFromJson(readText(backupFile, entry),
						ProjectConfiguration.class));
			} catch (JsonSerializationException e) {
				throw new IOException("Invalid project configuration in backup entry " + name + ": "
						+ e.getMessage(), e);
			}
		}
		// parents first, so that a child project of the backup finds its parent (projects nest one level only)
		configurations.sort(Comparator.comparing(configuration -> configuration.getParentProjectId() != null));
		return configurations;
	}

	/** Reads the storage system version of the exporting instance (the oldest one for backups without it). */
	private static EStorageSystemVersion readStorageVersion(MigratedZipFile backupFile) throws IOException {
		ZipArchiveEntry entry = backupFile.getEntry(BackupUtils.STORAGE_VERSION_ENTRY);
		if (entry == null) {
			return EStorageSystemVersion.values()[0];
		}
		String version = readText(backupFile, entry).strip();
		try {
			return EStorageSystemVersion.valueOf(version);
		} catch (IllegalArgumentException e) {
			throw new IOException("The backup has the unknown storage version " + version
					+ ". It may have been created by a newer version of Melnevo.", e);
		}
	}

	/** Reads the names of the encrypted stores of the backup. */
	private static Set<String> readEncryptedStores(MigratedZipFile backupFile) throws IOException {
		Set<String> names = new HashSet<>();
		ZipArchiveEntry entry = backupFile.getEntry(BackupUtils.ENCRYPTED_STORES_ENTRY);
		if (entry != null) {
			for (String line : readText(backupFile, entry).split("\n")) {
				if (!line.isBlank()) {
					names.add(line.strip());
				}
			}
		}
		return names;
	}

	/** Reads a UTF-8 text entry. */
	private static String readText(MigratedZipFile backupFile, ZipArchiveEntry entry) throws IOException {
		try (InputStream in = backupFile.getInputStream(entry)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Whether the import of the global data failed, ignoring projects that failed in earlier backups of the import. */
	private static boolean hasFailedGlobalData(BackupImportStatus status) {
		return status.getOrCreateProjectStatus(GlobalStoreImporter.GLOBAL_DATA_PROJECT_ID)
				.getStatus() == EBackupStatus.FAILURE;
	}

	/** Enables the shadow mode, so the imported data causes no writes to outside systems. */
	private static void enableShadowMode(IndexLayer transactionalIndexLayer) throws StorageException {
		ShadowModeOption option = new ShadowModeOption();
		option.enabled = true;
		transactionalIndexLayer.openGlobalIndex(ServerOptionIndex.class).setOption(ShadowModeOption.OPTION_ID, option);
	}

	/** Stores the status under the import ID. */
	private void storeStatus(String importId, BackupImportStatus status) throws StorageException {
		indexLayer.openGlobalIndex(BackupImportStatusIndex.class).setStatus(importId, status);
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}
}
