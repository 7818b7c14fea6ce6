package com.melnevo.index.backup.write;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.ai.reviewagent.model.ReviewAgent;
import com.melnevo.index.ai.reviewagent.ReviewAgentVersionedIndex;
import com.melnevo.index.backup.BackupTargetFactory;
import com.melnevo.index.backup.BackupUtils;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.EBackupZipFileVersion;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.TemporaryFileIndex;
import com.melnevo.index.project.ExternalCodeMetricsDescriptionIndex;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.project.ExternalNonCodeMetricsDescriptionIndex;
import com.melnevo.migration.version.EAnalysisProfileVersion;
import com.melnevo.migration.version.EReviewAgentVersion;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;

import tools.jackson.databind.node.ObjectNode;

/**
 * Writes the backup ZIP described by {@link BackupExportOptions} (in the layout of {@link BackupUtils}) to its
 * target, reporting the progress in a {@link BackupExportStatus} that is stored after each step. A backup holds the
 * data that cannot be computed again: the stores with the storage option {@link EStorageOption#BACKUP} (of the global
 * storage system and of the included projects), the Git labeling information of the projects, the configurations of
 * the projects, and the analysis profiles, threshold configurations, review agents and custom external findings and
 * metrics as JSON (threshold configurations with their version at the top level). Values of encrypted stores are
 * written encrypted with the default key, so other instances can read them.
 */
public class BackupZipWriter {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The placeholder of the Git repository info stores, which hold the labeling of the commits. */
	private static final String GIT_LABELING_STORE_PLACEHOLDER = "git-repository-infos-placeholder";

	/** The store of the pending external analysis sessions. */
	private static final String EXTERNAL_ANALYSIS_SESSION_STORE = "external-analysis-session";

	private final IndexLayer indexLayer;

	/** The ID of the export, under which the status is stored. */
	private final String exportId;

	private final BackupExportStatus status;

	private final ICancelable cancelable;

	/** The names of the encrypted stores written so far (without project prefix). */
	private final List<String> encryptedStoreNames = new ArrayList<>();

	/** Constructor. */
	public BackupZipWriter(IndexLayer indexLayer, String exportId, BackupExportStatus status,
			ICancelable cancelable) {
		this.indexLayer = indexLayer;
		this.exportId = exportId;
		this.status = status;
		this.cancelable = cancelable;
	}

	/**
	 * Writes the backup to the target of the options and returns the target. The status is set to success or failure
	 * (and stored) at the end; failures are also thrown.
	 */
	public IBackupTarget writeBackup() throws StorageException, IOException, ExecutionCanceledException {
		BackupExportOptions options = status.getBackupExportOptions();
		try {
			IBackupTarget target = BackupTargetFactory.getWriteTarget(options.getBackupTarget(),
					indexLayer.openGlobalIndex(ExternalAccountIndex.class),
					indexLayer.openGlobalIndex(TemporaryFileIndex.class), LOGGER);
			String validationError = target.validate();
			if (validationError != null) {
				throw new IOException("Invalid backup target " + options.getBackupTarget() + ": " + validationError);
			}
			try (OutputStream out = target.getOutputStream();
					ZipArchiveOutputStream zip = new ZipArchiveOutputStream(out)) {
				zip.setEncoding(StandardCharsets.UTF_8.name());
				writeText(zip, BackupUtils.BACKUP_VERSION_ENTRY, EBackupZipFileVersion.CURRENT_VERSION.name());
				writeText(zip, BackupUtils.STORAGE_VERSION_ENTRY, getStorageVersion().name());
				if (options.isExportGlobalData()) {
					writeGlobalData(zip);
				}
				for (ProjectInfo project : indexLayer.openProjectIndex().getAllProjectInfos()) {
					if (!project.isDeleting() && options.isProjectIncluded(project.getPrimaryPublicId())) {
						cancelable.verifyNotCanceled();
						writeProject(zip, project, options);
					}
				}
				writeText(zip, BackupUtils.ENCRYPTED_STORES_ENTRY, String.join("\n", encryptedStoreNames));
			}
			target.completeBackup();
			status.setStatusAndMessage(EBackupStatus.SUCCESS, "Backup written to " + options.getBackupTarget());
			storeStatus();
			return target;
		} catch (StorageException | IOException | ExecutionCanceledException | RuntimeException e) {
			status.setStatusAndMessage(EBackupStatus.FAILURE, "Backup export failed: " + e.getMessage());
			storeStatus();
			throw e;
		}
	}

	/**
	 * Returns the storage version of the data: that of the meta index (older for a storage that awaits its upgrade),
	 * so the import migrates the backup from it.
	 */
	private EStorageSystemVersion getStorageVersion() throws StorageException {
		return Objects.requireNonNullElse(indexLayer.openMetaIndex().getValue(EStorageSystemVersion.class),
				EStorageSystemVersion.CURRENT_VERSION);
	}

	/** Writes the global stores and the configurations. */
	private void writeGlobalData(ZipArchiveOutputStream zip)
			throws StorageException, IOException, ExecutionCanceledException {
		updateStatus("Exporting global data");
		IStorageSystem rawGlobalStorageSystem = indexLayer.openRawGlobalStorageSystem();
		writeBackupStores(zip, rawGlobalStorageSystem, "", false);

		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		updateStatus("Exporting analysis profiles");
		for (AnalysisProfile profile : globalStorageSystem.openGlobalIndex(AnalysisProfileIndex.class)
				.getAllProfiles()) {
			try {
				writeText(zip, BackupUtils.ANALYSIS_PROFILES_FOLDER + fileName(profile.getName()),
						MelnevoVersionContainer.toJson(profile, EAnalysisProfileVersion.CURRENT_VERSION));
			} catch (JsonSerializationException e) {
				throw new IOException("Could not serialize analysis profile " + profile.getName(), e);
			}
		}
		updateStatus("Exporting threshold configurations");
		PairList<String, MetricThresholdConfiguration> thresholdConfigurations = globalStorageSystem
				.openGlobalIndex(MetricThresholdConfigurationIndex.class).getAllThresholdConfigurations();
		for (int i = 0; i < thresholdConfigurations.size(); i++) {
			// the layout the importer reads: the version next to the configuration's fields
			ObjectNode configuration = JsonUtils.getJsonMapper().createObjectNode().put("version",
					EMetricThresholdConfigurationVersion.CURRENT_VERSION.name());
			configuration.setAll((ObjectNode) JsonUtils.getJsonMapper()
					.readTree(JsonUtils.serializeToJSON(thresholdConfigurations.getSecond(i))));
			writeText(zip, BackupUtils.THRESHOLD_CONFIGURATIONS_FOLDER + fileName(thresholdConfigurations.getFirst(i)),
					configuration.toString());
		}
		updateStatus("Exporting review agents");
		for (ReviewAgent agent : globalStorageSystem.openGlobalIndex(ReviewAgentVersionedIndex.class)
				.getAllCurrentReviewAgents(globalStorageSystem)) {
			try {
				writeText(zip, BackupUtils.REVIEW_AGENTS_FOLDER + fileName(agent.getRequiredId()),
						MelnevoVersionContainer.toJson(agent, EReviewAgentVersion.CURRENT_VERSION));
			} catch (JsonSerializationException e) {
				throw new IOException("Could not serialize review agent " + agent.getRequiredId(), e);
			}
		}
		updateStatus("Exporting custom findings and metrics");
		ExternalFindingsGroupDescriptionIndex findingsIndex = globalStorageSystem
				.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
		for (EAnalysisTool tool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			writeText(zip, BackupUtils.getExternalFindingDescriptionsPath(tool),
					JsonUtils.serializeToJSON(findingsIndex.getDescriptions(tool)));
			writeText(zip, BackupUtils.getExternalFindingGroupsPath(tool),
					JsonUtils.serializeToJSON(findingsIndex.getGroups(tool)));
		}
		writeText(zip, BackupUtils.EXTERNAL_METRICS_FOLDER + "metric-entries.json", JsonUtils.serializeToJSON(
				globalStorageSystem.openGlobalIndex(ExternalCodeMetricsDescriptionIndex.class).getAllMetrics()));
		writeText(zip, BackupUtils.EXTERNAL_METRICS_FOLDER + "non-code-metric-entries.json",
				JsonUtils.serializeToJSON(globalStorageSystem
						.openGlobalIndex(ExternalNonCodeMetricsDescriptionIndex.class).getAllMetrics()));
	}

	/** Writes the configuration and the backup stores of the project. */
	private void writeProject(ZipArchiveOutputStream zip, ProjectInfo project, BackupExportOptions options)
			throws StorageException, IOException, ExecutionCanceledException {
		String prefix = project.getPrimaryPublicId() + "/";
		updateStatus("Exporting project " + project.getPrimaryPublicId());
		writeText(zip, project.getPrimaryPublicId() + BackupUtils.PROJECT_CONFIGURATION_ENTRY_SUFFIX,
				JsonUtils.serializeToJSON(ProjectConfigurationUtils
						.getProjectConfiguration(indexLayer.openProjectStorageSystem(project), true)));
		boolean includeGitLabeling = !options.getExportExcludeOptions()
				.contains(EBackupExportExcludeOptions.GIT_LABELING);
		writeBackupStores(zip, indexLayer.openRawProjectStorageSystem(project.getInternalId()), prefix,
				includeGitLabeling);
	}

	/**
	 * Writes the stores of the storage system that have the storage option {@link EStorageOption#BACKUP} (and the
	 * Git labeling stores if requested) as entries with the given prefix.
	 */
	private void writeBackupStores(ZipArchiveOutputStream zip, IStorageSystem storageSystem, String prefix,
			boolean includeGitLabeling) throws StorageException, IOException, ExecutionCanceledException {
		IndexSchema schema = IndexSchema.load(storageSystem);
		boolean excludeSessions = status.getBackupExportOptions().getExportExcludeOptions()
				.contains(EBackupExportExcludeOptions.EXTERNAL_ANALYSIS_SESSIONS);
		Map<String, Boolean> storesToWrite = new TreeMap<>();
		for (String storeName : schema.getEntryNames()) {
			boolean isGitLabelingStore = IProjectIndexWithDynamicName.isIndexNameForPlaceholder(storeName,
					GIT_LABELING_STORE_PLACEHOLDER);
			boolean isExcludedSessionStore = excludeSessions && EXTERNAL_ANALYSIS_SESSION_STORE.equals(storeName);
			if ((schema.isStoreUsingOption(storeName, EStorageOption.BACKUP) && !isExcludedSessionStore)
					|| (includeGitLabeling && isGitLabelingStore)) {
				storesToWrite.put(storeName, schema.isStoreUsingOption(storeName, EStorageOption.ENCRYPTED));
			}
		}
		for (Map.Entry<String, Boolean> store : storesToWrite.entrySet()) {
			cancelable.verifyNotCanceled();
			writeStore(zip, prefix + store.getKey(), storageSystem.openStore(store.getKey()), store.getValue());
			if (store.getValue() && !encryptedStoreNames.contains(store.getKey())) {
				encryptedStoreNames.add(store.getKey());
			}
		}
	}

	/** Writes the dump of the (raw) store; values of encrypted stores are encrypted with the default key. */
	private static void writeStore(ZipArchiveOutputStream zip, String entryName, IStore store, boolean encrypted)
			throws StorageException, IOException {
		IStore source = store;
		if (encrypted) {
			source = reencryptWithDefaultKey(store);
		}
		zip.putArchiveEntry(new ZipArchiveEntry(entryName));
		DataOutputStream out = new DataOutputStream(zip);
		StorageUtils.exportStore(source, out);
		out.flush();
		zip.closeArchiveEntry();
	}

	/** Returns an in-memory copy of the store whose values are encrypted with the default key. */
	private static IStore reencryptWithDefaultKey(IStore store) throws StorageException {
		SecretKeySpec defaultKey;
		try {
			defaultKey = EncryptedStorageHandler.getDefaultKey();
		} catch (GeneralSecurityException e) {
			throw new StorageException("Could not create the default encryption key: " + e.getMessage(), e);
		}
		IStore copy = new org.solmerio.engine.persistence.store.mem.InMemoryStore();
		PairList<byte[], byte[]> reencrypted = new PairList<>();
		for (byte[] key : StorageUtils.listKeys(store)) {
			byte[] value = store.get(key);
			if (value != null) {
				reencrypted.add(key, EncryptedStorageHandler.encrypt(EncryptedStorageHandler.decrypt(value),
						defaultKey));
			}
		}
		copy.put(reencrypted);
		return copy;
	}

	/** Writes a UTF-8 text entry. */
	private static void writeText(ZipArchiveOutputStream zip, String entryName, String text) throws IOException {
		zip.putArchiveEntry(new ZipArchiveEntry(entryName));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeArchiveEntry();
	}

	/** Returns the file name of a JSON entry for the given name (path separators replaced). */
	private static String fileName(String name) {
		return name.replace('/', '_').replace('\\', '_') + ".json";
	}

	/** Sets the status message and stores the status. */
	private void updateStatus(String message) throws StorageException {
		status.setStatusMessage(message);
		storeStatus();
	}

	/** Stores the status under the export ID. */
	private void storeStatus() throws StorageException {
		indexLayer.openGlobalIndex(BackupExportStatusIndex.class).setStatus(exportId, status);
	}
}
