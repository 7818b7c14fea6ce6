/*
 * Restores the global, non-project part of a backup ZIP into the transactional migration index
 * layer and reports progress under GLOBAL_DATA_PROJECT_ID. handleGlobalData is the entry point: it
 * prepares the user and group handler, then runs importGlobalData, which in a fixed order imports
 * custom external metrics and finding descriptions, collects analysis profile names and review
 * agent ids from the backup, copies every global store entry through the storage migrator, and
 * then imports analysis profiles and threshold configurations from their JSON folders. A FAILURE
 * status or a cancellation rolls the transaction back; otherwise dashboard-to-project mappings are
 * rebuilt and users and groups are post-imported. The backup's file version decides which charset
 * reads JSON entries and whether ROSLYN description enablements are reset.
 */
package com.melnevo.index.backup.read;

import com.melnevo.core.ai.reviewagent.model.ReviewAgent;
import com.melnevo.core.analysis.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.InvalidAnalysisProfileException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.config.MelnevoSystemProperties;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.migration.MigrationException;
import org.solmerio.engine.index.migration.StorageMigrator;
import com.melnevo.index.ai.reviewagent.ReviewAgentUtils;
import com.melnevo.index.ai.reviewagent.ReviewAgentVersionedIndex;
import com.melnevo.index.backup.BackupUtils;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.EBackupZipFileVersion;
import com.melnevo.index.backup.MigratedZipFile;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileVersionedIndex;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;
import com.melnevo.index.configuration.ProjectValidationUtils;
import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.project.ExternalCodeMetricsDescriptionIndex;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndexBase;
import com.melnevo.index.project.ExternalNonCodeMetricsDescriptionIndex;
import com.melnevo.index.project.MetricSchemaChangeEntry;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;
import com.melnevo.migration.analysis_profile.V144ABAPLintConfigFileUtils;

import eu.galriro.check.framework.core.EFindingEnablement;

import jakarta.ws.rs.InternalServerErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.transaction.TransactionHandler;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.BiFunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.node.ObjectNode;

/**
 * Contains the logic of importing the global data contained in a backup.
 */

public class GlobalStoreImporter {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Special "project id" under which we store the import to the log. */
    /* package */ static final PublicProjectId GLOBAL_DATA_PROJECT_ID = new PublicProjectId("Global Data");

    /**
     * Polled before each phase of importGlobalData and once per entry in the store and
     * configuration loops, and also handed to the store importer, so a cancellation surfaces as
     * ExecutionCanceledException between units of work.
     */
    private final ICancelable cancelable;

    /**
     * Used only to roll back, by handleGlobalData, when the global import reports failure or is
     * canceled; nothing in this class commits it.
     */
    private final TransactionHandler transactionHandler;

    /**
     * Target of every write in this class: all global indexes and stores that receive backup data
     * are opened from this layer, and it is also handed to the user and group handler.
     */
    private final IndexLayer transactionalMigrationIndexLayer;

    /**
     * Source ZIP. Its entry list is walked several times, once per phase, and each phase picks out
     * the entries it cares about by name or prefix.
     */
    private final MigratedZipFile backupFile;

    /**
     * Copies the raw content of one store entry into an opened IStore; the store may be wrapped in
     * a key-filtering decorator first.
     */
    private final EncryptionAwareStoreImporter storeImporter;

    /**
     * Decides the charset candidates for JSON entries (V3 and newer read as UTF-8) and whether
     * ROSLYN finding descriptions are forced to AUTO (older than V4).
     */
    private final EBackupZipFileVersion zipFileVersion;

    /**
     * The layer as it was before the import; read to find review agents that already exist and
     * handed to the user and group handler.
     */
    private final IndexLayer currentIndexLayer;

    /**
     * Decides which stores are imported at all, decorates the migration layer so stores open
     * schema-aware, and flushes batched migrations once all global data is written.
     */
    private final StorageMigrator storageMigrator;

    /**
     * Only stores its arguments; no work happens until handleGlobalData is called.
     */
    public GlobalStoreImporter(ICancelable cancelable, TransactionHandler transactionHandler,
                               IndexLayer transactionalMigrationIndexLayer, MigratedZipFile backupFile,
                               EncryptionAwareStoreImporter storeImporter,
                               EBackupZipFileVersion zipFileVersion, IndexLayer currentIndexLayer,
                               StorageMigrator storageMigrator) {
        this.cancelable = cancelable;
        this.transactionHandler = transactionHandler;
        this.transactionalMigrationIndexLayer = transactionalMigrationIndexLayer;
        this.backupFile = backupFile;
        this.storeImporter = storeImporter;
        this.zipFileVersion = zipFileVersion;
        this.currentIndexLayer = currentIndexLayer;
        this.storageMigrator = storageMigrator;
    }

    /**
     * Reads global data from the given ZIP file, and saves this to an Index, and saves Stores in the ZIP.
     *
     * @see #importGlobalStore(ZipArchiveEntry, String, StorageMigrator, SchemaAwareStorageSystem, Set, Set)
     */
    public UserAndGroupHandler handleGlobalData(BackupImportStatus backupImportStatus) throws MigrationException, SolmeRioException, IOException, ExecutionCanceledException {
        // Registers the progress entry for the global data before any work starts;
        // importGlobalData fetches the same entry again by the same id.
        backupImportStatus.getOrCreateProjectStatus(GLOBAL_DATA_PROJECT_ID);
        // The handler is told whether the backup has an entry named exactly "users", as checked by
        // containsStore.
        UserAndGroupHandler userAndGroupImporter = new UserAndGroupHandler(currentIndexLayer,
                transactionalMigrationIndexLayer, containsStore("users", backupFile));
        // preImport runs before any global store or configuration from the backup is written.
        userAndGroupImporter.preImport();
        try {
            // importGlobalData returns false only when the progress ended in FAILURE; then the
            // transaction is rolled back and the handler is returned without rebuilding dashboard
            // mappings and without postImport.
            boolean success = importGlobalData(backupImportStatus);
            if (!success) {
                transactionHandler.rollback();
                return userAndGroupImporter;
            }
        } catch (ExecutionCanceledException e) {
            // Cancellation also rolls back before the exception is rethrown; other checked
            // exceptions from importGlobalData pass through this block unchanged.
            transactionHandler.rollback();
            throw e;
        }

        // Runs after the global stores were imported, so the dashboards it reads are the ones that
        // came from the backup.
        updateDashboardProjectMappings();

        // Import users and user groups after the dashboard mappings were updated
        userAndGroupImporter.postImport();
        return userAndGroupImporter;

    }

    /**
     * Rebuilds the project-to-dashboard mapping by reading every dashboard in the migration layer,
     * extracting the project ids referenced in its descriptor, and writing all pairs in one call.
     * A StorageException is logged rather than thrown, so the import continues even if the mapping
     * stays incomplete.
     */
    private void updateDashboardProjectMappings() {
        // the dashboard that has problems during the update of the mapping
        UUID currentDashboard = null;
        try {
            GlobalStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();

            DashboardIndex dashboardIndex = globalStorageSystem.openGlobalIndex(DashboardIndex.class);
            SetMap<UUID, PublicProjectId> dashboardWithProjects = new SetMap<>();
            ProjectDashboardsMappingIndex projectDashboardsMappingIndex = globalStorageSystem.openGlobalIndex(ProjectDashboardsMappingIndex.class);
            // currentDashboard is updated before the descriptor is parsed, so the error log names
            // the dashboard being processed; if the failure happens when opening the indexes it
            // logs null, and if it happens in the final write it logs the last dashboard of the
            // loop.
            for (DashboardDescriptor dashboard : dashboardIndex.getAllDashboards()) {
                currentDashboard = dashboard.getId();
                Set<PublicProjectId> projectsInDashboard = DashboardUtils.extractProjectIdsFromDashboard(dashboard.getDescriptor());
                dashboardWithProjects.addAll(dashboard.getId(), projectsInDashboard);
            }

            // All collected dashboard-to-project sets are written together after the loop, so
            // nothing is added to the mapping index if parsing fails first.
            projectDashboardsMappingIndex.addProjectDashboardMappings(dashboardWithProjects);
        } catch (StorageException e) {
            LOGGER.error("Error updating mappings of dashboard {}. Project(s) of this dashboard may be incomplete.",
                    currentDashboard, e);
        }
    }

    /**
     * Runs the global import phases in order and returns true only when all of them finish without
     * a FAILURE status. Each phase first sets a status message and checks for cancellation. Errors
     * recorded on the progress object by the profile import do not abort the loop; they are only
     * judged at the end through the status check.
     */
    private boolean importGlobalData(BackupImportStatus backupImportStatus)
            throws IOException, SolmeRioException, MigrationException, ExecutionCanceledException {
        BackupImportStatus.ImportProgress progress =
                backupImportStatus.getOrCreateProjectStatus(GLOBAL_DATA_PROJECT_ID);

        try {
            progress.setStatusMessage("Importing custom findings and metrics");
            cancelable.verifyNotCanceled();
            importCustomFindingsAndMetrics();

            progress.setStatusMessage("Importing analysis profiles");
            cancelable.verifyNotCanceled();

            // Both sets must exist before the store import below, because the decorators on the
            // versioned profile and review agent stores drop every key not contained in them.
            Set<String> analysisProfilesInBackup = getAnalysisProfileNamesInBackup();
            // Computed against the current layer, so review agents that would clash by name with
            // existing ones are already excluded here.
            Set<String> reviewAgentsInBackup = getReviewAgentIdsInBackup();

            importGlobalBackupData(storageMigrator, progress, analysisProfilesInBackup, reviewAgentsInBackup);

            // Profiles are read from the "__analysis_profiles/" folder after the stores were
            // copied; per-profile problems are reported on progress and do not throw.
            importAnalysisProfiles(progress);

            progress.setStatusMessage("Importing threshold configurations");
            cancelable.verifyNotCanceled();
            importThresholdConfigurations();

            // If the progress status is FAILURE at this point, the method reports false before any
            // batched migration is flushed, and handleGlobalData rolls back.
            if (progress.getStatus() == EBackupStatus.FAILURE) {
                progress.setStatusMessage("Import failed");
                return false;
            }

            // Flushes the migrations the storage migrator batched for the storage systems it
            // opened, forwarding each status text to the progress entry.
            storageMigrator.flushBatchMigrationsForOpenStorageSystems(progress::setStatusMessage);

            progress.setStatusMessage("Import completed");
            progress.setStatus(EBackupStatus.SUCCESS);
            return true;
        } catch (ExecutionCanceledException e) {
            progress.setStatusMessage(e.getMessage());
            progress.setStatus(EBackupStatus.FAILURE);
            throw e;
        }
    }

    /**
     * Imports all global stores contained in the backup ZIP.
     */
    private void importGlobalBackupData(StorageMigrator storageMigrator,
                                        BackupImportStatus.ImportProgress progress,
                                        Set<String> analysisProfileNamesInBackup,
                                        Set<String> reviewAgentIdsInBackup)
            throws IOException, ExecutionCanceledException, StorageException {

        // Opening the global storage system through the migrator's decorated layer yields a
        // schema-aware system, so stores opened from it go through the migrator.
        SchemaAwareStorageSystem globalStorageSystem =
                storageMigrator.decorate(transactionalMigrationIndexLayer).openGlobalStorageSystem();

        // Every ZIP entry is visited, but only those BackupUtils recognises as store files are
        // imported; configuration JSON and other files are skipped here.
        for (ZipArchiveEntry entry : backupFile.getEntries()) {
            cancelable.verifyNotCanceled();

            String storeName = entry.getName();
            if (!BackupUtils.isStoreFile(storeName)) {
                continue;
            }

            progress.setStatusMessage("Importing " + storeName);
            try {
                // Any checked error from one store is rewrapped as an IOException naming the
                // store, which aborts the whole loop; stores copied before the failing one stay
                // written until a rollback.
                importGlobalStore(entry, storeName, storageMigrator, globalStorageSystem,
                        analysisProfileNamesInBackup, reviewAgentIdsInBackup);
            } catch (SolmeRioException | IOException | MigrationException e) {
                // we just forward all errors as I/O errors
                throw new IOException("Error importing global store '" + storeName + "'", e);
            }
        }
    }

    /**
     * Imports one store entry after a chain of checks: stores the migrator excludes and the plain
     * "analysis-profiles" store are skipped, an unknown store name aborts, and the versioned
     * profile and review agent stores are wrapped so that only keys collected from the backup
     * folders are written.
     */
    private void importGlobalStore(ZipArchiveEntry entry, String storeName, StorageMigrator storageMigrator,
                                   SchemaAwareStorageSystem globalStorageSystem, Set<String> analysisProfileNamesInBackup, Set<String> reviewAgentIdsInBackup)
            throws SolmeRioException, IOException, ExecutionCanceledException, MigrationException {
        // Checked before anything else, so an excluded store is skipped even when its name is not
        // configured in the storage system.
        if (!storageMigrator.shouldImportStore(storeName)) {
            // the storage migrator excludes this store from the import
            return;
        }

        // Profiles are restored through the "analysis-profile-versions" store and the folder
        // import instead.
        if ("analysis-profiles".equals(storeName)) {
            // we take the versioned index and just skip the non-versioned one
            return;
        }

        if (!globalStorageSystem.hasIndex(storeName)) {
            // InternalServerErrorException is unchecked, so it is not rewrapped by the IOException
            // handler in importGlobalBackupData and ends the import directly.
            throw new InternalServerErrorException("Store '" + storeName
                    + "' from backup not configured. In case of a global store: Is it on the class path, for example, in the package `com.melnevo.index`?");
        }

        IStore store = globalStorageSystem.openStore(storeName);

        if ("analysis-profile-versions".equals(storeName)) {
            // Only versions whose key is a profile name found in "__analysis_profiles/" are
            // written; other version keys in the entry are dropped.
            store = createStoreDecoratorFilteringNonImportedKeys(analysisProfileNamesInBackup, store);
        }

        if ("review-agent-versions".equals(storeName)) {
            // Only versions whose key is an accepted review agent id are written, which also drops
            // agents skipped for a name clash with an existing agent.
            store = createStoreDecoratorFilteringNonImportedKeys(reviewAgentIdsInBackup, store);
        }

        storeImporter.importStore(entry, store, cancelable);
    }

    /**
     * Imports the custom external findings and metrics.
     */
    private void importCustomFindingsAndMetrics()
            throws SolmeRioException {

        // Makes one pass over the backup and dispatches each entry by its exact name: the two
        // metric files go to their indexes, and every other entry, store files included, falls
        // through to importFindingsForAnalysisTools, which ignores names that match no tool path.
        // IOException is rewrapped as SolmeRioException with an invalid-format message.
        try {

            GlobalStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
            ExternalCodeMetricsDescriptionIndex externalCodeMetricsIndex =
                    globalStorageSystem.openGlobalIndex(ExternalCodeMetricsDescriptionIndex.class);
            ExternalNonCodeMetricsDescriptionIndex externalNonCodeMetricsIndex =
                    globalStorageSystem.openGlobalIndex(ExternalNonCodeMetricsDescriptionIndex.class);
            ExternalFindingsGroupDescriptionIndex externalFindingsIndex =
                    globalStorageSystem.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);

            for (ZipArchiveEntry entry : backupFile.getEntries()) {
                switch (entry.getName()) {
                    case "custom-external-metrics/metric-entries.json" ->
                            importExternalMetrics(externalCodeMetricsIndex, entry);
                    case "custom-external-metrics/non-code-metric-entries.json" ->
                            importExternalMetrics(externalNonCodeMetricsIndex, entry);
                    default -> importFindingsForAnalysisTools(externalFindingsIndex, entry);
                }
            }
        } catch (IOException e) {
            throw new SolmeRioException("Invalid backup ZIP format: " + e.getMessage(), e);
        }

    }

    /**
     * Reads the entry as a JSON array of MetricSchemaChangeEntry, decoded with the charset chosen
     * from the backup version, and passes all entries to the index in one putMetrics call; the
     * list is a fixed-size view over the array.
     */
    private void importExternalMetrics(
            ExternalMetricsDescriptionIndexBase externalMetricsIndex, ZipArchiveEntry entry)
            throws SolmeRioException, IOException {
        try (InputStream stream = backupFile.getInputStream(entry)) {
            List<MetricSchemaChangeEntry> metrics =
                    Arrays.asList(deserializeFromJson(stream, MetricSchemaChangeEntry[].class));
            externalMetricsIndex.putMetrics(metrics);
        }
    }

    /**
     * Returns the names of the analysis profiles that are contained in the backup.
     */
    private Set<String> getAnalysisProfileNamesInBackup() throws ExecutionCanceledException, IOException, MigrationException {
        // Collects profile names by parsing each file under "__analysis_profiles/", skipping
        // directories and system file names. The name comes from the JSON itself, not from the
        // file name, and a name found in several files is kept once because the result is a set.
        Set<String> analysisProfileNames = new HashSet<>();

        for (ZipArchiveEntry entry : backupFile.getEntries()) {
            String storeName = entry.getName();
            if (storeName.startsWith("__analysis_profiles/")
                    && !entry.isDirectory()
                    && !FileSystemUtils.isSystemFileName(storeName)) {
                try (InputStream stream = backupFile.getInputStream(entry)) {
                    byte[] data = FileSystemUtils.readStreamBinary(stream);
                    String json = StringUtils.bytesToString(data);
                    String analysisProfileName =
                            AnalysisProfileMigrationUtils.getAnalysisProfileName(json);
                    analysisProfileNames.add(analysisProfileName);
                }
            }
        }

        return analysisProfileNames;
    }

    /**
     * Decides which review agent ids from "__review_agents/" are imported. An agent is accepted
     * unless the name map already holds its name under a different id; accepted agents are added
     * to that map too. Example: the current layer holds "Docs" with id a; backup entries "Docs"/a
     * is accepted, "Docs"/b is skipped, "Tests"/c is accepted and recorded, and a later "Tests"/d
     * is skipped.
     */
    private Set<String> getReviewAgentIdsInBackup() throws ExecutionCanceledException, IOException, StorageException {
        Set<String> reviewAgentIds = new HashSet<>();
        Map<String, String> agentIdByName = currentReviewAgentIdsByName();

        for (ZipArchiveEntry entry : backupFile.getEntries()) {
            String storeName = entry.getName();
            if (storeName.startsWith("__review_agents/")
                    && !entry.isDirectory()
                    && !FileSystemUtils.isSystemFileName(storeName)) {
                try (InputStream stream = backupFile.getInputStream(entry)) {
                    byte[] data = FileSystemUtils.readStreamBinary(stream);
                    // A null result means the entry is not a review agent and is skipped without a
                    // warning.
                    ReviewAgent reviewAgent = ReviewAgentUtils.deserializeReviewAgent(data, null);
                    if (reviewAgent == null) {
                        continue;
                    }

                    String existingId = agentIdByName.get(reviewAgent.getName());
                    // Same name and same id counts as the same agent, so its id is kept and the
                    // import overwrites it.
                    if (existingId != null && !existingId.equals(reviewAgent.getRequiredId())) {
                        LOGGER.warn(
                                "Review agent '{}' is skipped because one of the same name already exists.",
                                reviewAgent.getName());
                        continue;
                    }

                    reviewAgentIds.add(reviewAgent.getRequiredId());
                    agentIdByName.put(reviewAgent.getName(), reviewAgent.getRequiredId());
                } catch (MigrationException e) {
                    LOGGER.warn("Skipping review agent from backup entry '{}' because it could not be migrated.",
                            storeName, e);
                }
            }
        }

        return reviewAgentIds;
    }

    /**
     * Builds the name-to-id map from the current review agents of the pre-import layer; if two
     * agents share a name, the one iterated last wins.
     */
    private Map<String, String> currentReviewAgentIdsByName() throws StorageException {
        Map<String, String> agentIdByName = new HashMap<>();
        GlobalStorageSystem globalStorageSystem = currentIndexLayer.openGlobalStorageSystem();
        for (ReviewAgent agent : globalStorageSystem.openGlobalIndex(ReviewAgentVersionedIndex.class)
                .getAllCurrentReviewAgents(globalStorageSystem)) {
            agentIdByName.put(agent.getName(), agent.getRequiredId());
        }
        return agentIdByName;
    }

    /**
     * Reads all analysis profiles from the backup zip and stores these in the
     * {@link  com.melnevo.index.configuration.AnalysisProfileVersionedIndex} of the current global storage system.
     */
    private void importAnalysisProfiles(BackupImportStatus.ImportProgress progress)
            throws StorageException, IOException, MigrationException, ExecutionCanceledException {
        // Profiles are written to the migration layer, the same layer whose versioned store was
        // filled during the store import.
        GlobalStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();

        AnalysisProfileVersionedIndex analysisProfileVersionedIndex =
                globalStorageSystem.openGlobalIndex(AnalysisProfileVersionedIndex.class);
        // The callback returns the deserialized profile or null, so the collected list holds only
        // profiles that were deserialized and stored without an error.
        List<AnalysisProfile> importedProfiles =
                importXmlConfigurationEntries("__analysis_profiles/",
                        (fileName, data) -> importAnalysisProfile(globalStorageSystem, progress,
                                analysisProfileVersionedIndex, data, fileName));

        // Only successfully imported profiles are checked, so profiles that failed earlier produce
        // no cppcheck message.
        reportProfilesWithUnavailableCppcheckVariant(progress, importedProfiles);
    }

    /**
     * Cppcheck comes in two variants: cppcheck-internal and cppcheck-premium. Only one of them is available on this
     * instance, depending on whether cppcheck-premium is available.
     * <p>
     * This method detects imported profiles that use the variant which is not available, and logs an error for the
     * progress object.
     */
    private static void reportProfilesWithUnavailableCppcheckVariant(
            BackupImportStatus.ImportProgress progress, List<AnalysisProfile> importedProfiles) {
        // The internal variant is assumed available unless the premium one reports itself
        // available, in which case the roles swap; example: with premium available, profiles that
        // list CPPCHECK_INTERNAL are reported.
        EAnalysisTool availableVariant = EAnalysisTool.CPPCHECK_INTERNAL;
        EAnalysisTool unavailableVariant = EAnalysisTool.CPPCHECK_PREMIUM;

        if (EAnalysisTool.CPPCHECK_PREMIUM.isAvailable()) {
            availableVariant = EAnalysisTool.CPPCHECK_PREMIUM;
            unavailableVariant = EAnalysisTool.CPPCHECK_INTERNAL;
        }

        List<String> affectedProfiles = new ArrayList<>();
        for (AnalysisProfile profile : importedProfiles) {
            // A profile counts as affected when its tool list contains the unavailable variant,
            // regardless of which other tools it uses.
            if (profile.getTools().contains(unavailableVariant)) {
                affectedProfiles.add(profile.getName());
            }
        }

        if (affectedProfiles.isEmpty()) {
            return;
        }

        // Recommends a license with premium disabled when premium is currently available, and
        // enabled otherwise, so that the available variant would switch to the one the profiles
        // use.
        String licenseRecommendation = EAnalysisTool.CPPCHECK_PREMIUM.isAvailable() ? "disabled" : "enabled";
        // Reported as an error, which feeds into the FAILURE check at the end of importGlobalData;
        // the profiles themselves stay imported.
        progress.error(
                "The following imported analysis profiles use " + unavailableVariant.getReadableName()
                        + ", but this instance only has " + availableVariant.getReadableName()
                        + " available: " + String.join(", ", affectedProfiles) + ". These profiles are unusable until"
                        + " resolved."
                        + " An admin can either install a Melnevo license with cppcheck-premium "
                        + licenseRecommendation + ", or fetch converted copies via GET "
                        + "/api/analysis-profiles/convert-cppcheck/all-affected and re-import them via POST "
                        + "/api/analysis-profiles/import.");
    }

    /**
     * Calls {@code storeEntryFunction} for all configuration files (i.e., Analysis Profiles, Threshold
     * Configurations) of the backup zip. Passes the file name and the file data as byte array to the function and
     * collects the non-null function results into a list.
     *
     * @param folderPrefix       the folder to look for configuration files. This basically decides on what type of
     *                           configurations is imported (i.e., Analysis Profile, Threshold Configuration)
     * @param storeEntryFunction the function that is called for every file.
     */
    private <T> List<T> importXmlConfigurationEntries(String folderPrefix,
                                                      BiFunctionWithException<String, byte[], T, MigrationException> storeEntryFunction)
            throws IOException, MigrationException, ExecutionCanceledException {
        // Feeds every file under folderPrefix, excluding directories and system file names, to the
        // callback and collects its non-null results in ZIP entry order. Each file is read fully
        // into memory and its stream is closed before the callback runs.
        List<T> result = new ArrayList<>();
        for (ZipArchiveEntry entry : backupFile.getEntries()) {
            // Cancellation is checked for every entry of the ZIP, including entries outside the
            // prefix.
            cancelable.verifyNotCanceled();

            String storeName = entry.getName();
            if (storeName.startsWith(folderPrefix)
                    && !entry.isDirectory()
                    && !FileSystemUtils.isSystemFileName(storeName)) {
                byte[] data;
                try (InputStream stream = backupFile.getInputStream(entry)) {
                    data = FileSystemUtils.readStreamBinary(stream);
                }

                // The callback receives the path relative to the folder; for example
                // "__analysis_profiles/Default.json" becomes "Default.json".
                String fileName = StringUtils.stripPrefix(storeName, folderPrefix);
                try {
                    T storeEntry = storeEntryFunction.apply(fileName, data);
                    if (storeEntry != null) {
                        result.add(storeEntry);
                    }
                } catch (MigrationException e) {
                    // Only MigrationException is rewrapped, adding the relative file name to the
                    // message; it stops the loop, so later configuration files are not processed.
                    throw new MigrationException(
                            "Error importing configuration '" + fileName + "': " + e.getMessage(), e);
                }
            }
        }
        return result;
    }

    /**
     * Reads all threshold configurations from the backup zip and stores these in the
     * {@link MetricThresholdConfigurationIndex} of the
     * current global storage system.
     */
    private void importThresholdConfigurations()
            throws StorageException, IOException, MigrationException, ExecutionCanceledException {
        // Threshold configurations are keyed by their "name" field; if two files carry the same
        // name, the one read later replaces the earlier one. The map is filled completely first
        // because each stored configuration is created with the whole map passed in.
        Map<String, ObjectNode> thresholdConfigDataByName = new HashMap<>();

        // First loop: deserialize from zip file and create name to data mapping
        importXmlConfigurationEntries("__threshold_configurations/", (notNeeded, data) -> {
            try {
                ObjectNode thresholdConfig =
                        JsonUtils.deserializeFromJson(StringUtils.bytesToString(data),
                                ObjectNode.class);
                String name = thresholdConfig.get("name").asString();
                thresholdConfigDataByName.put(name, thresholdConfig);
                return null;
            } catch (JsonSerializationException e) {
                // A file that is not valid JSON becomes a MigrationException, which the loop
                // rewraps with the file name and which ends the import.
                throw new MigrationException("Configuration is invalid: " + e.getMessage(), e);
            }
        });

        GlobalStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();

        MetricThresholdConfigurationIndex metricThresholdConfigurationIndex =
                globalStorageSystem.openGlobalIndex(MetricThresholdConfigurationIndex.class);

        // Second loop: store configurations
        for (ObjectNode thresholdConfig : thresholdConfigDataByName.values()) {
            try {
                storeThresholdConfiguration(metricThresholdConfigurationIndex, thresholdConfig,
                        globalStorageSystem,
                        thresholdConfigDataByName);
            } catch (MetricThresholdConfigurationException e) {
                // An invalid configuration aborts the loop; configurations processed earlier stay
                // in the transactional layer until rollback.
                throw new MigrationException("Configuration is invalid: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Wraps a store so that writes keep only pairs whose key, decoded as a string, is in
     * keysInBackup; rejected pairs are dropped silently. Only the two put methods are overridden,
     * so every other operation reaches the wrapped store unchanged. Example: with keys {"A"}, a
     * batch of pairs for "A" and "B" writes only "A".
     */
    private static @NonNull IStore createStoreDecoratorFilteringNonImportedKeys(Set<String> keysInBackup, IStore store) {
        return new DelegatingStore(store) {

            @Override
            public void put(PairList<byte @NonNull[], byte @NonNull[]> keysValues) throws StorageException {
                // The batch is filtered first and the remaining pairs are written in a single call
                // to the wrapped store, possibly an empty batch.
                super.put(keysValues.stream().filter(
                        pair -> keysInBackup.contains(StringUtils.bytesToString(pair.getFirst())))
                        .collect(PairList.toPairList()));
            }

            @Override
            public void put(byte @NonNull[] key, byte @NonNull[] value) throws StorageException {
                // Single writes follow the same rule: an unknown key is skipped without error.
                if (keysInBackup.contains(StringUtils.bytesToString(key))) {
                    super.put(key, value);
                }
            }
        };
    }

    /**
     * Reads external finding groups and descriptions for all analysis tools supported by Melnevo from the backup zip
     * and stores these in the
     * {@link ExternalFindingsGroupDescriptionIndex} of the current global storage system.
     */
    private void importFindingsForAnalysisTools(ExternalFindingsGroupDescriptionIndex index,
                                                ZipArchiveEntry entry) throws IOException, SolmeRioException {
        // Compares the entry name with the description path and the group path of each tool in
        // CUSTOM_FINDINGS_TOOLS; an entry matching neither for any tool is left untouched, which
        // is how non-findings entries pass through harmlessly.
        for (EAnalysisTool analysisTool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
            String entryName = entry.getName();
            boolean isDescription = entryName.equals(BackupUtils.getExternalFindingDescriptionsPath(analysisTool));
            boolean isGroup = entryName.equals(BackupUtils.getExternalFindingGroupsPath(analysisTool));

            // Description files get extra handling for old backup versions before they are stored.
            if (isDescription) {
                try (InputStream stream = backupFile.getInputStream(entry)) {
                    importFindingDescriptions(index, analysisTool, stream);
                }
            } else if (isGroup) {
                try (InputStream stream = backupFile.getInputStream(entry)) {
                    List<ExternalAnalysisGroup> groups =
                            Arrays.asList(deserializeFromJson(stream, ExternalAnalysisGroup[].class));
                    // Groups are stored as read, for the tool whose group path matched.
                    index.storeGroups(groups, analysisTool);
                }
            }
        }
    }

    /**
     * Reads the description array for one tool and stores it in one call. For ROSLYN descriptions
     * from backups older than V4, the enablement is overwritten with AUTO first; all other tools
     * and newer backups keep the stored enablement.
     */
    private void importFindingDescriptions(ExternalFindingsGroupDescriptionIndex index, EAnalysisTool analysisTool,
                                           InputStream stream) throws JsonSerializationException,
            IOException, StorageException {
        List<ExternalFindingsDescription> descriptions =
                Arrays.asList(deserializeFromJson(stream, ExternalFindingsDescription[].class));

        // Compares declaration order of the version enum, the same ordering compareTo uses in
        // getCharsetCandidates, so it relies on older versions being declared first.
        if (zipFileVersion.ordinal() < EBackupZipFileVersion.FILE_VERSION_V4.ordinal()) {
            // For backups older than V4, the enablement of Roslyn descriptions is forced to AUTO.
            for (ExternalFindingsDescription description : descriptions) {
                // The tool test does not depend on the description, so for non-ROSLYN tools the
                // loop changes nothing.
                if (analysisTool == EAnalysisTool.ROSLYN) {
                    description.setEnablement(EFindingEnablement.AUTO);
                }
            }
        }

        index.storeDescriptions(descriptions, analysisTool);
    }

    /**
     * Deserializes one profile, adds it as a new version with author "[System]", then reports
     * deprecated options, unconfigured checks and validation errors. A
     * ProjectConfigurationException or StorageException becomes a progress error and a null
     * result, so the remaining profiles are still imported. Because the unconfigured-check step
     * can throw after the version was added, a profile can be stored yet reported as an error and
     * left out of the returned list.
     */
    private static @Nullable AnalysisProfile importAnalysisProfile(
            GlobalStorageSystem globalStorageSystem, BackupImportStatus.ImportProgress progress, AnalysisProfileVersionedIndex analysisProfileVersionedIndex, byte[] data, String fileName) throws MigrationException {
        try {
            AnalysisProfile analysisProfile =
                    AnalysisProfileUtils.deserializeAnalysisProfile(data, globalStorageSystem);
            if (analysisProfile == null) {
                // the data does not describe an analysis profile
                return null;
            }
            // The new version is written before any validation, so a profile with validation
            // errors is still imported.
            AnalysisProfileUtils.addNewAnalysisProfileVersion(analysisProfileVersionedIndex,
                    globalStorageSystem.openGlobalIndex(AnalysisProfileIndex.class),
                    analysisProfile, "[System]", "Analysis Profile imported", globalStorageSystem);

            // Uses the raw bytes rather than the deserialized profile, because the deprecated
            // option is inspected in the serialized JSON.
            determineAndLogUsageOfDeprecatedAbapLintConfigFileOption(data, progress,
                    analysisProfile.getName());
            determineAndLogUnconfiguredChecks(globalStorageSystem, progress, analysisProfile);
            // Validation errors are logged on progress and never thrown, so this step cannot turn
            // the import result into null.
            validateAnalysisProfile(globalStorageSystem, progress, analysisProfile);

            return analysisProfile;
        } catch (ProjectConfigurationException | StorageException e) {
            progress.error("Error importing analysis profile '" + fileName + "': " + e.getMessage());
            return null;
        }
    }

    /**
     * Validates the given analysis profile by running the validation utils. If the analysis profile is not valid, a
     * error will be added to the import progress, but the analysis profile will be still imported.
     */
    private static void validateAnalysisProfile(
            GlobalStorageSystem globalStorageSystem, BackupImportStatus.ImportProgress progress, AnalysisProfile analysisProfile) {
        // Any StorageException or InvalidAnalysisProfileException from validation is turned into a
        // progress error; the profile stays imported.
        try {
            ProjectValidationUtils.validateAnalysisProfile(analysisProfile, globalStorageSystem, true);
        } catch (StorageException | InvalidAnalysisProfileException e) {
            progress.error("Imported analysis profile has validation errors: " + e.getMessage());
        }
    }

    /**
     * Adds a warning to the import progress if the deprecated option "ABAPLint config file" is set to a non-empty
     * value in the imported analysis profile.
     *
     * @param analysisprofileName       Used to create the warning message for the import progress.
     * @param progress                  Import progress, which can be used to add a warning.
     * @param serializedAnalysisProfile Full analysis profile in serialized json, to determine option value.
     */
    private static void determineAndLogUsageOfDeprecatedAbapLintConfigFileOption(byte[] serializedAnalysisProfile,
                                                                                 BackupImportStatus.ImportProgress progress,
                                                                                 String analysisprofileName) {
        // The bytes are parsed again as a generic JSON tree; malformed JSON is ignored here
        // because the profile has already been deserialized by the caller.
        try {
            ObjectNode profile = JsonUtils.deserializeFromJson(
                    StringUtils.bytesToString(serializedAnalysisProfile), ObjectNode.class);
            ObjectNode options = (ObjectNode) profile.get("options");
            // Warns only when "options" exists, contains the deprecated key, and its string value
            // is non-empty; an empty value produces no warning.
            if (options != null && options.has("ABAPLint config file")
                    && !options.get("ABAPLint config file").asString().isEmpty()) {
                progress.warn(V144ABAPLintConfigFileUtils.getWarningMessage(analysisprofileName));
            }
        } catch (JsonSerializationException ignored) {
        }
    }

    /**
     * Determines the unconfigured checks for the given analysis profile and adds them to the import progress.
     */
    private static void determineAndLogUnconfiguredChecks(GlobalStorageSystem globalStorageSystem,
                                                          BackupImportStatus.ImportProgress progress,
                                                          AnalysisProfile analysisProfile)
            throws ProjectConfigurationException {
        // Builds a configuration template for the profile's languages and tools, aligns it with
        // the profile's analysis groups, and then logs each check that remains unconfigured per
        // group, one progress entry per check.
        ConfigurationTemplate template = ConfigRegistry.getInstance()
                .createConfigurationTemplate(analysisProfile.getLanguages(), analysisProfile.getTools(),
                        globalStorageSystem);
        AnalysisProfileUtils.synchronizeAnalysisGroups(template, analysisProfile, globalStorageSystem);
        // The checks are read from the template after synchronization, so the report reflects the
        // groups as aligned with the profile.
        for (AnalysisGroupDescriptor analysisGroupDescriptor : template.getAnalysisGroups()) {
            for (String check : analysisGroupDescriptor.getUnconfiguredChecks()) {
                progress.logUnconfiguredCheck(analysisProfile.getName(),
                        check, analysisGroupDescriptor.getName());
            }
        }
    }

    /**
     * Creates the configuration from its JSON tree and then validates it. The index, the storage
     * system and the full name-to-JSON map are passed to createMetricThresholdConfiguration; no
     * separate write appears in this method.
     */
    private static void storeThresholdConfiguration(
            MetricThresholdConfigurationIndex metricThresholdConfigurationIndex,
            ObjectNode data, GlobalStorageSystem globalStorageSystem,
            Map<String, ObjectNode> jsonDataByThresholdConfigName)
            throws MigrationException, StorageException, MetricThresholdConfigurationException {
        MetricThresholdConfiguration thresholdConfiguration =
                MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(data,
                        metricThresholdConfigurationIndex, null, false, globalStorageSystem,
                        jsonDataByThresholdConfigName);
        // Validation runs after creation, against the same global storage system.
        MetricThresholdConfigurationUtils.validateMetricThresholdConfiguration(thresholdConfiguration,
                globalStorageSystem);
    }

    /**
     * Decodes a JSON entry using the charset candidates for this backup. With one candidate the
     * stream is read directly; with two, both decodings are produced and must agree, otherwise an
     * IOException asks for the system property to be set.
     */
    private <T> T deserializeFromJson(
            InputStream stream, Class<T> expectedClass) throws JsonSerializationException, IOException {
        List<Charset> charsetCandidates = getCharsetCandidates();
        String json;
        if (charsetCandidates.size() == 1) {
            json = FileSystemUtils.readStream(stream, charsetCandidates.getFirst());
        } else {
            json = tryReadJsonWithDifferentCharsets(stream, charsetCandidates);
        }
        return JsonUtils.deserializeFromJson(json, expectedClass);
    }

    /**
     * Determines the charsets to use for reading the JSON inside the backup ZIP.
     * <p>
     * For backup formats v3 and upwards, {@link StandardCharsets#UTF_8} is used explicitly. For older formats, the
     * JSON was written using the default charset. On Java versions before 18, the default charset is used.
     * <p>
     * Note that in principle we would want to use the {@link FileSystemUtils#SYSTEM_CHARSET}, which is the charset that
     * the underlying OS uses, and which would be the charset the files were created with <b>if</b> the user had not
     * explicitly set the {@code file.encoding=...} property. However, if they did, then files were written using the
     * {@code file.encoding} charset, which is only exposed via {@link Charset#defaultCharset()}.
     * <p>
     * If both charsets differ and the {@link MelnevoSystemProperties#BACKUP_IMPORT_USE_SYSTEM_CHARSET} property is
     * not set, both charsets are returned, so the JSON is read with both and the results are compared. If the
     * property is set, it decides which charset is used.
     */
    private List<Charset> getCharsetCandidates() {
        // Backups of version V3 or newer are read as UTF-8 regardless of the runtime or system
        // settings.
        if (zipFileVersion.compareTo(EBackupZipFileVersion.FILE_VERSION_V3) >= 0) {
            return List.of(StandardCharsets.UTF_8);
        }
        // Before Java 18 the default charset already follows the system charset unless
        // file.encoding was set, so the default charset is the one the files were written with.
        if (Runtime.version().feature() < 18) {
            return List.of(Charset.defaultCharset());
        }
        // When both charsets agree there is no ambiguity, so a single candidate is enough.
        if (FileSystemUtils.SYSTEM_CHARSET.equals(Charset.defaultCharset())) {
            // nothing to do
            return List.of(FileSystemUtils.SYSTEM_CHARSET);
        }
        // Unset property: both candidates, default charset first. Example: default UTF-8 and a
        // different system charset, property unset, gives both and the JSON must decode the same
        // under each.
        var useSystemCharset = MelnevoSystemProperties.BACKUP_IMPORT_USE_SYSTEM_CHARSET.getValue();
        if (useSystemCharset.isEmpty()) {
            return List.of(Charset.defaultCharset(), FileSystemUtils.SYSTEM_CHARSET);
        }
        // An explicit true selects the system charset, false the default charset; either way only
        // one decoding is tried.
        if (useSystemCharset.get()) {
            return List.of(FileSystemUtils.SYSTEM_CHARSET);
        }
        return List.of(Charset.defaultCharset());
    }

    private static @NonNull String tryReadJsonWithDifferentCharsets(
            InputStream stream, List<Charset> charsetCandidates) throws IOException {
        // Candidates must not be empty; with an empty list the method would otherwise return null.
        CCSMAssert.isFalse(charsetCandidates.isEmpty(), "Expected charset candidates to not be empty");

        // The stream can be read only once, so all bytes are read up front and decoded once per
        // candidate.
        byte[] bytes = stream.readAllBytes();
        String json = null;
        for (Charset charsetCandidate : charsetCandidates) {
            String jsonForCharset = new String(bytes, charsetCandidate);
            // Throws as soon as a decoding differs from the previous one. Content made only of
            // ASCII characters decodes the same under typical charsets and passes; any non-ASCII
            // text encoded differently raises the error.
            if (json != null && !json.equals(jsonForCharset)) {
                throw new IOException("""
                        It seems like you are importing an old backup (prior to Melnevo v9.6), which still
                        uses the default charset for some contents.
                        The default charset is either configured via the system property
                        "-Dfile.encoding=XXX" or the system charset.
                        With Java 18, the default charset was changed to use UTF-8 and not fall back to the system
                        charset, if not explicitly configured.
                        Unfortunately, there is now no way for Melnevo to detect, which charset to
                        use during backup import.
                        For this, please set the "%s" property to either "true" if you did NOT
                        specify a "file.encoding" (i.e., Melnevo should use the system charset), or "false" if you specified a "file.encoding" (and Melnevo should use
                        that).
                        """.formatted(MelnevoSystemProperties.BACKUP_IMPORT_USE_SYSTEM_CHARSET.getName()));
            }
            json = jsonForCharset;
        }
        // All decodings were equal at this point, so returning the last one is the same as
        // returning any of them.
        return json;
    }

    /**
     * Checks whether the backup contains the given store.
     */
    private boolean containsStore(String storeName, MigratedZipFile zipFile) {
        // Linear scan over all entries; the name must match exactly, so a folder or prefixed path
        // with the same name does not count.
        for (ZipArchiveEntry entry : zipFile.getEntries()) {
            if (storeName.equals(entry.getName())) {
                return true;
            }
        }
        return false;
    }

}
