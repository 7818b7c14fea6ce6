package com.melnevo.index.backup.read;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import org.solmerio.engine.index.migration.StorageMigrator;
import com.melnevo.index.backup.BackupUtils;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.MigratedZipFile;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.persistence.store.util.SingleStorageSystemProvider;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Responsible for importing stores of a project from backup based on {@link BackupImportOptions}.
 */
public class ProjectStoreImporter {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The {@link IndexLayer} that will be actually imported into. Note that this layer only writes to the
	 * transactional storage systems until all imports are done globally.
	 */
	private final IndexLayer transactionalMigrationIndexLayer;

	/** The transactional {@link StorageMigrator}. */
	private final StorageMigrator storageMigrator;

	/** The process to cancel. */
	private final ICancelable cancelable;

	/** Potential id mappings for project ids that clash with projects on this instance. */
	private final Map<PublicProjectId, PublicProjectId> clashingProjectIdMappings;

	/** The storage system version of the import source. */
	private final EStorageSystemVersion sourceVersion;

	/** The store factory for the import source . */
	private final StoreFactory storeFactory;

	/** The store importer based on the source schema version and the current storage system. */
	private final EncryptionAwareStoreImporter storeImporter;

	/** Constructor. */
	public ProjectStoreImporter(IndexLayer transactionalMigrationIndexLayer,
			ICancelable cancelable, Map<PublicProjectId, PublicProjectId> clashingProjectIdMappings,
			EStorageSystemVersion sourceVersion, StoreFactory storeFactory, EncryptionAwareStoreImporter storeImporter)
			throws StorageException {
		this.transactionalMigrationIndexLayer = transactionalMigrationIndexLayer;
		this.storageMigrator = new StorageMigrator(sourceVersion, storeFactory);
		this.cancelable = cancelable;
		this.clashingProjectIdMappings = clashingProjectIdMappings;
		this.sourceVersion = sourceVersion;
		this.storeFactory = storeFactory;
		this.storeImporter = storeImporter;
	}

	/**
	 * Imports given backup entries into target indexes.
	 * Does not import the entry if the store is not properly configured on this instance.
	 * Note that this also imports the config store of the project.
	 * <p>
	 * Delegates to appropriate importer based on the archive file version.
	 *
	 * @param projectImportProgress the status object that will be updated during the import.
	 * @param backupFile            The zip file containing the input stream and its version.
	 */
	public void importStoresForProject(ProjectInfo projectInfo, boolean projectExists,
			BackupImportStatus.ImportProgress projectImportProgress, MigratedZipFile backupFile)
			throws StorageException {
		// A project already marked as failed is skipped entirely, and its status stays FAILURE.
		if (projectImportProgress.getStatus() == EBackupStatus.FAILURE) {
			return;
		}
		SchemaAwareStorageSystem migratingProjectStorageSystem = storageMigrator
				.decorate(transactionalMigrationIndexLayer)
				.openProjectStorageSystem(projectInfo.getInternalId());
		// Any throwable, including the cancellation exception and runtime errors, is wrapped so
		// the message names the project; the flush and the SUCCESS status below are then never
		// reached.
		try {
			importProjectStores(projectInfo, projectExists, projectImportProgress, migratingProjectStorageSystem,
					backupFile);
		} catch (Throwable e) {
			throw new StorageException("Importing stores failed for project \"" + projectInfo.getName() + "\" (ID " +
					projectInfo.getPrimaryPublicId() + ")\n", e);
		}

		// Batched migrations are written only after all stores were copied; setting SUCCESS before
		// this flush would report data that is not stored yet.
		storageMigrator.flushBatchMigrationsForOpenStorageSystems(projectImportProgress::setStatusMessage);
		projectImportProgress.setStatusMessage("Import completed");
		projectImportProgress.setStatus(EBackupStatus.SUCCESS);
	}

	/** Import stores of the given project. */
	private void importProjectStores(ProjectInfo projectInfo, boolean projectExists,
			BackupImportStatus.ImportProgress projectImportProgress,
			SchemaAwareStorageSystem migratingProjectStorageSystem, MigratedZipFile backupFile)
			throws IOException, ExecutionCanceledException, StorageException {
		// A child project whose configuration is not complete is skipped with only a log line, and
		// its progress is left unchanged.
		if (projectInfo.getParentProjectId().isPresent() && !projectInfo.isConfigurationCompleted()) {
			LOGGER.error("Ignored importing stores for project {}, Parent project does not exist.",
					projectInfo.getName());
			return;
		}
		for (ZipArchiveEntry entry : backupFile
				.getEntries()) {
			// Checked once per entry, so a cancel takes effect between stores, not inside a store
			// being copied.
			cancelable.verifyNotCanceled();
			Optional<Pair<PublicProjectId, String>> maybeProjectAndStoreName = getProjectAndStoreName(entry);
			if (maybeProjectAndStoreName.isEmpty()) {
				// Entry might be a folder or a project global store that should not be imported
				continue;
			}
			Pair<PublicProjectId, String> projectAndStoreName = maybeProjectAndStoreName.get();
			PublicProjectId projectIdFromEntry = projectAndStoreName.getFirst();
			// Entries stored under an id that clashes with a local project are redirected to the
			// mapped id before being matched against this project.
			if (clashingProjectIdMappings.containsKey(projectIdFromEntry)) {
				projectIdFromEntry = clashingProjectIdMappings.get(projectIdFromEntry);
			}
			String storeNameFromEntry = projectAndStoreName.getSecond();
			// Each project pass walks every entry of the archive and keeps only those whose id
			// belongs to this project and whose store the migrator accepts.
			if (projectInfo.getPublicIds().contains(projectIdFromEntry) &&
					storageMigrator.shouldImportStore(storeNameFromEntry)) {
				projectImportProgress.setStatusMessage("Importing store '" + storeNameFromEntry + "' ...");
				try {
					importProjectStore(entry, projectImportProgress, projectIdFromEntry,
							projectInfo.getInternalId(), projectExists, migratingProjectStorageSystem,
							storeNameFromEntry);
				} catch (StorageException | IOException e) {
					throw new IOException(
							"Error importing store '" + storeNameFromEntry + "' for project " +
									projectImportProgress.getProject(),
							e);
				}
			}
		}
	}

	/**
	 * Imports given entry into a store of the given name with appropriate importer based on the version.
	 */
	private void importProjectStore(ZipArchiveEntry entry, BackupImportStatus.ImportProgress projectImportProgress,
			PublicProjectId publicProjectId, InternalProjectId internalProjectId, boolean projectExists,
			SchemaAwareStorageSystem migratingProjectStorageSystem, String storeName)
			throws StorageException, IOException, ExecutionCanceledException {
		// A store that exists in the backup but is not configured for this project is dropped with
		// an error log instead of failing the import.
		if (!migratingProjectStorageSystem.hasIndex(storeName)) {
			LOGGER.error("Ignored store {} (not configured in project {})", storeName, publicProjectId);
			return;
		}
		if (projectExists && isStoreIgnoredForIncrementalUpdate(storeName)) {
			LOGGER.info("Ignored store {} as this is only imported when project does not yet exist.", storeName);
			return;
		}
		// For an existing project both upload-related entries are merged into the current uploads
		// store instead of being written through the migrating system, since overwriting would
		// lose appended entries already on this instance.
		if (projectExists &&
				("external-analysis-uploads".equals(storeName) ||
						"external-analysis-results".equals(storeName))) {
			CommitResolvingStorageSystem existingUpToDateProjectStorageSystem = transactionalMigrationIndexLayer
					.openProjectStorageSystem(internalProjectId);
			importExternalAnalysisUploadIndex(
					entry,
					internalProjectId,
					projectImportProgress,
					existingUpToDateProjectStorageSystem.openStore("external-analysis-uploads"),
					existingUpToDateProjectStorageSystem.openStore("_meta"),
					storeName);
		} else {
			storeImporter.importStore(entry,
					migratingProjectStorageSystem.openStore(storeName), cancelable);
		}
	}

	/**
	 * All changes in the uploads index are appended, so merging entries of the existing index with entries of the index
	 * in the backup will not work.
	 */
	private void importExternalAnalysisUploadIndex(ZipArchiveEntry entry, InternalProjectId internalProjectId,
			BackupImportStatus.ImportProgress projectImportProgress, IStore existingStore, IStore metaIndexStore,
			String storeName) throws IOException, StorageException, ExecutionCanceledException {
		projectImportProgress
				.setStatusMessage("Importing '" + storeName + "' Step 1/2 (Loading store from archive) ...");
		cancelable.verifyNotCanceled();

		IStore migratedStore = importStoreWithMigration(entry, internalProjectId, storeName,
				metaIndexStore, projectImportProgress);

		projectImportProgress
				.setStatusMessage("Importing '" + storeName + "' Step 2/2 (Merging imported and existing store) ...");
		cancelable.verifyNotCanceled();

		// Both sides are wrapped in CompressingStore so the merge reads and writes values in the
		// compressed form the stores keep.
		ExternalAnalysisUploadIndex.mergeInto(new CompressingStore(migratedStore),
				new CompressingStore(existingStore), cancelable);
	}

	/** Imports the store with migrations applied. */
	private IStore importStoreWithMigration(ZipArchiveEntry entry, InternalProjectId internalProjectId, String storeName,
			IStore metaIndexStore, BackupImportStatus.ImportProgress projectImportProgress)
			throws StorageException, IOException, ExecutionCanceledException {
		// The backup store is first built in a throwaway store, so migration can run without
		// touching the live project data.
		IStorageSystem temporaryStorageSystem = new PartitionedStorageSystem.SingleStoreBasedStorageSystem(
				storeFactory.create(), 0);
		// The current meta store is copied in so the migrator sees the schema state of this
		// instance when it migrates the imported entries.
		StorageUtils.copyStore(metaIndexStore, temporaryStorageSystem.openStore("_meta"));

		StorageMigrator migrator = new StorageMigrator(sourceVersion, storeFactory);
		IStore migratingImportStore = migrator
				.decorate(new SingleStorageSystemProvider(temporaryStorageSystem),
						transactionalMigrationIndexLayer.getStorageCacheProvider())
				.openProjectStorageSystem(internalProjectId).openStore(storeName);
		storeImporter.importStore(entry, migratingImportStore, cancelable);
		// The flush must happen before the store is returned; otherwise batched migrations would
		// be missing from the merge.
		migrator.flushBatchMigrationsForOpenStorageSystems(projectImportProgress::setStatusMessage);
		// The uploads store is always returned, even when storeName is
		// "external-analysis-results".
		return temporaryStorageSystem.openStore("external-analysis-uploads");
	}

	/**
	 * Checks if the store is ignored for an incremental project update. Some data can only be imported when a
	 * project does not exist yet.
	 */
	@VisibleForTesting
	static boolean isStoreIgnoredForIncrementalUpdate(String storeName) {
		return IProjectIndexWithDynamicName.isIndexNameForPlaceholder(storeName, "git-repository-infos-placeholder");
	}

	/** Gets project id and store name of given entry */
	private static Optional<Pair<PublicProjectId, String>> getProjectAndStoreName(ZipArchiveEntry entry)
			throws StorageException {
		String entryName = entry.getName();
		// The project config entry is left out here because it is handled outside this loop.
		if (isProjectEntry(entry) && !entryName.endsWith("/Project-Config")) {
			return Optional.of(parseProjectAndStoreName(entryName));
		}
		return Optional.empty();
	}

	/** Checks if zip archive entry is a project store and not a global store. */
	public static boolean isProjectEntry(ZipArchiveEntry entry) {
		if (entry.isDirectory()) {
			return false;
		}
		String entryName = entry.getName();
		// A project entry must lie below a folder and must not be global data, a system file or a
		// custom external findings or metrics file.
		return entryName.contains("/") && !BackupUtils.isGlobalDataPath(entryName) &&
				!FileSystemUtils.isSystemFileName(entryName) &&
				!entryName.startsWith("custom-external-findings") &&
				!entryName.startsWith("custom-external-metrics");
	}

	/** Parse entry name for project id and store name. */
	public static Pair<PublicProjectId, String> parseProjectAndStoreName(String entryName)
			throws StorageException {
		String[] parts = entryName.split("/");
		// Only "projectId/storeName" is accepted; "p1/s" gives ("p1", "s"), while nested paths
		// such as "p1/a/b" throw.
		if (parts.length != 2) {
			throw new StorageException("Expected 2 parts in path of project store in backup: " + entryName);
		}
		return new Pair<>(new PublicProjectId(parts[0]), parts[1]);
	}
}
