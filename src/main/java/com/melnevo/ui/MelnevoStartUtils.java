package com.melnevo.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.option.IOption;
import org.solmerio.engine.index.option.OptionDescriptor;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupZipWriter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Steps of the server start that are requested by command line options or configuration files. */
public final class MelnevoStartUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of the lock held while a backup is written. */
	private static final String BACKUP_LOCK_NAME = "startup-backup";

	private MelnevoStartUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Writes a backup of the whole storage to the given file, if one is given. */
	public static void dumpBackupIfRequested(@Nullable File backupFile, IndexLayer indexLayer,
			ILockProvider lockProvider, InstanceConfiguration instanceConfiguration) throws StorageException {
		if (backupFile != null) {
			dumpBackupFile(backupFile, indexLayer, lockProvider, instanceConfiguration);
		}
	}

	/**
	 * Writes a backup of the global data and all projects of the given instance to the given file, labelled with the
	 * storage version of the data, so that the backup import of a newer server migrates it.
	 */
	public static void dumpBackupFile(File backupFile, IndexLayer indexLayer, ILockProvider lockProvider,
			InstanceConfiguration instanceConfiguration) throws StorageException {
		LOGGER.info("Writing backup of instance {} to {}", instanceConfiguration.getInstanceName(),
				backupFile.getAbsolutePath());
		Lock lock = lockProvider.obtainLock(BACKUP_LOCK_NAME);
		lock.lock();
		try {
			BackupExportOptions options = new BackupExportOptions().setExportGlobalData(true)
					.setIncludeAllProjects(true).setBackupTarget(backupFile.getAbsolutePath());
			new BackupZipWriter(indexLayer, "startup-backup-" + UUID.randomUUID(), new BackupExportStatus(options),
					ICancelable.neverCanceled()).writeBackup();
		} catch (IOException | ExecutionCanceledException e) {
			throw new StorageException("Could not write the backup to " + backupFile + ": " + e.getMessage(), e);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Writes the sizes of all stores (global and of each project) to the given file, if one is given: one line per
	 * store with the storage system, the store, the number of entries and the sizes of keys and values in bytes.
	 */
	public static void dumpStoreSizesIfRequested(@Nullable File storeSizeFile, IndexLayer indexLayer)
			throws StorageException, IOException {
		if (storeSizeFile == null) {
			return;
		}
		try (PrintWriter writer = new PrintWriter(storeSizeFile, StandardCharsets.UTF_8)) {
			writer.println("Storage system;Store;Entries;Key size;Value size");
			writeStoreSizes(IndexLayer.GLOBAL_STORAGE_SYSTEM_NAME, indexLayer.openGlobalStorageSystem(), writer);
			for (ProjectInfo project : indexLayer.openProjectIndex().getAllProjectInfos()) {
				writeStoreSizes(project.getPrimaryPublicId().toString(), indexLayer.openProjectStorageSystem(project),
						writer);
			}
		}
		LOGGER.info("Wrote store sizes to {}", storeSizeFile.getAbsolutePath());
	}

	private static void writeStoreSizes(String storageSystemName, SchemaAwareStorageSystem storageSystem,
			PrintWriter writer) throws StorageException {
		for (String storeName : CollectionUtils.sort(storageSystem.getSchema().getEntryNames())) {
			long[] sizes = new long[3];
			storageSystem.openStore(storeName).scan(new byte[0], (key, value) -> {
				sizes[0]++;
				sizes[1] += key.length;
				sizes[2] += value == null ? 0 : value.length;
			});
			writer.println(storageSystemName + ";" + storeName + ";" + sizes[0] + ";" + sizes[1] + ";" + sizes[2]);
		}
	}

	/**
	 * Loads the admin settings file: a JSON object that maps names of server options to their values. The settings
	 * are stored in the server options once the storage is available, and again whenever the file changes.
	 */
	public static class AdminSettingsFileLoader {

		/** The index layer, once the storage is available. */
		private @Nullable IndexLayer indexLayer;

		/** The content of the settings file that was loaded last. */
		private @Nullable String settings;

		/** Loads the given content of the settings file; it is stored right away if the storage is available. */
		public synchronized void load(String fileContent) {
			settings = fileContent;
			if (indexLayer != null) {
				validate();
			}
		}

		/** Sets the index layer through which the settings are stored. */
		public synchronized void setIndexLayer(IndexLayer indexLayer) {
			this.indexLayer = indexLayer;
		}

		/**
		 * Checks the loaded settings and stores each valid one in the server options. Settings that name no server
		 * option or do not fit it are logged as errors.
		 */
		public synchronized void validate() {
			if (settings == null || indexLayer == null) {
				return;
			}
			try {
				ServerOptionIndex optionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
				Iterator<Map.Entry<String, JsonNode>> entries = new ObjectMapper().readTree(settings).fields();
				while (entries.hasNext()) {
					Map.Entry<String, JsonNode> entry = entries.next();
					storeSetting(entry.getKey(), entry.getValue(), optionIndex);
				}
			} catch (IOException | StorageException e) {
				LOGGER.error("Could not apply the admin settings: " + e.getMessage(), e);
			}
		}

		private static void storeSetting(String name, JsonNode value, ServerOptionIndex optionIndex)
				throws StorageException {
			OptionDescriptor descriptor = ServerOptionRegistry.getInstance().getOptionDescriptor(name);
			if (descriptor == null) {
				LOGGER.error("The admin settings name the unknown server option {}", name);
				return;
			}
			try {
				IOption option = JsonUtils.deserializeFromJson(value.toString(), descriptor.getOptionClass());
				ServerOptionRegistry.getInstance().putOption(ServerOptionRegistry.SERVER_CATEGORY, name, null, option,
						optionIndex);
			} catch (JsonSerializationException e) {
				LOGGER.error("The admin setting for {} is invalid: {}", name, e.getMessage());
			}
		}
	}
}
