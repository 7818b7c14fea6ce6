package com.melnevo.index.repository.sap.abapsystem.importer;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.abap.AbapGitImporter;
import com.melnevo.index.gitbridge.abap.AbapGitImporterUtils;
import com.melnevo.index.gitbridge.abap.ExportMetaData;
import com.melnevo.index.gitbridge.abap.UpdateResult;
import com.melnevo.index.repository.SapConnectionStatusPersister;
import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;
import com.melnevo.index.repository.sap.abapsystem.repository.AbapRepositoryUtil;
import com.melnevo.index.sap.AbapMelnevoSyncIndex;

import eu.galriro.check.framework.abap.AbapUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFile;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.errors.LockFailedException;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Takes ABAP export zips from the working directory into a local Git repository, archives them,
 * and stages uploads so that half-written exports are never imported.
 */
public class AbapRepositoryUpdater {

    /**
     * Sub path of a SAP system configuration's repository location for storing ABAP exports that need to be processed.
     */
    private static final String WORKING_DIR = "working";

    /**
     * Sub path of a SAP system configuration's repository location for the local Git repository that is used to archive
     * the ABAP exports.
     */
    private static final String GIT_DIR = "git";

    /**
     * Sub path of a SAP system configuration's repository location for storing processed ABAP exports.
     */
    public static final String ARCHIVE_DIR = "archive";

    /**
     * Sub path of a SAP system configuration's plugin output for staging uploaded ABAP exports. Exports are written here
     * first and only atomically moved to the {@link #WORKING_DIR import directory} once completely written, so that the
     * importer never processes partially uploaded exports.
     */
    public static final String UPLOAD_STAGING_DIR = "upload-staging";

    /**
     * Name format for files staged in the {@link #UPLOAD_STAGING_DIR staging directory}.
     */
    private static final String STAGING_FILE_NAME_FORMAT = "abap_export.part-%s";

    /** Staged files this old are considered orphaned from a previous crash and are swept by the next staging. */
    private static final Duration STALE_STAGING_AGE = Duration.ofHours(24);

    /** Serializes resolving a working file name and moving the export there. */
    private static final Object PUBLISH_LOCK = new Object();

    /**
     * Maximum number of attempts to find a file name in the working directory that is not taken yet.
     */
    private static final int MAX_FILE_NAME_ATTEMPTS = 1000;

    /** Name format for the zip file holding all ABAP source code during extraction. */
    public static final String FILENAME_FORMAT = "abap_export_%s_%s_%s.zip";

    /** Id of the SAP system configuration this repository is connected to. */
    private final String configurationId;

    private final ServerOptionIndex serverOptionIndex;

    /** Index that synchronizes direct melnevo update requests with abap-melnevo sync*/
    private final AbapMelnevoSyncIndex abapMelnevoSyncIndex;

    /** Determines if the incoming export is a full system export or only transports since the last export. */
    private final boolean isAllDelta;

    private static final Logger LOGGER = LogManager.getLogger();

    /** Unique id for this repository's export history. Used for naming export Zips in the working directory. */
    private final String exportHistoryId;

    private final IndexLayer indexLayer;

    /**
     * Constructor.
     *
     * @param configurationId Identifies the SAP configuration that this is a repository of.
     * @param serverOptionIndex Index that manages the server options
     * @param globalStorageSystem Access to the global storage
     * @throws StorageException if accessing the server options fails.
     */
    public AbapRepositoryUpdater(String configurationId, boolean isAllDelta, ServerOptionIndex serverOptionIndex,
                                 GlobalStorageSystem globalStorageSystem, IndexLayer indexLayer) throws StorageException {

        this.configurationId = configurationId;
        this.serverOptionIndex = serverOptionIndex;
        this.isAllDelta = isAllDelta;
        this.exportHistoryId = AbapRepositoryUtil.getOrCreateConnectorIdentifier(buildRepositoryLocation(""), configurationId);
        this.abapMelnevoSyncIndex = globalStorageSystem.openGlobalIndex(AbapMelnevoSyncIndex.class);
        this.indexLayer = indexLayer;
    }

    /**
     * Tries to run the import of all zip files at the working directory. After the import, the ABAP export zip
     * files are archived.
     *
     * @throws GitBridgeException if errors occur while accessing the ABAP export (e.g. zip file invalid or unable to
     * create a copy of the zip).
     * @throws StorageException If the configuration is not found in the server options.
     */
    public UpdateResult updateRepository(SapConnectionStatusPersister repoUpdateStatusReporter) throws StorageException, GitBridgeException {
        UpdateResult lastResult = UpdateResult.nothingUpdated();
        LOGGER.debug("SAP System: " + configurationId);
        CanonicalFile repositoryLocation = buildRepositoryLocation(GIT_DIR);
        LOGGER.debug("Repository location: " + repositoryLocation.getCanonicalPath());
        // Registered right before the try so the finally block can always mark this sync as updating or
        // canceled.
        String updateId = registerAbapMelnevoSync();

        try (AbapGitImporter abapGitImporter = createImporter(repositoryLocation)) {
            CanonicalFile workingDirectory = getWorkingDirectory();
            LOGGER.debug("Working directory: " + workingDirectory.getCanonicalPath());

            FileSystemUtils.ensureDirectoryExists(workingDirectory);
            List<CanonicalFile> exportZips = AbapGitImporterUtils.getSortedExportZips(workingDirectory);
            // Zips are processed in sorted order and each one is archived right after import, so a
            // failure partway leaves only unprocessed zips behind.
            for (CanonicalFile zipFile : exportZips) {
                UpdateResult result = abapGitImporter.updateRepository(configurationId, zipFile, repoUpdateStatusReporter);
                archiveZipFile(zipFile);
                boolean fullExportProcessed = lastResult.isFullExportProcessed() || result.isFullExportProcessed();
                // A later zip without commits must not hide an earlier commit result, so it only
                // adds its SAP version to the kept result.
                if (result.isAnyCommitPerformed()) {
                    lastResult = result;
                } else if (result.getSapVersion().isPresent()) {
                    lastResult = lastResult.withSapVersion(result.getSapVersion().get());
                }
                // The full-export flag sticks once any zip in the batch was a full export.
                if (fullExportProcessed) {
                    lastResult = lastResult.withFullExportProcessed();
                }
            }
        } catch (JGitInternalException e) {
            handleJGitException(repositoryLocation, e);
        } catch (IOException e) {
            throw new GitBridgeException(e);
        } finally {
			// Runs even when an exception is thrown, so a sync registered above is never left
			// dangling; without a commit it is canceled.
			updateSapSystemProjects(updateId, lastResult, repositoryLocation);
        }

        return lastResult;
    }

    private void handleJGitException(CanonicalFile repositoryLocation, JGitInternalException e)
            throws StorageException {
        Throwable cause = e.getCause();

        // A locked repository only logs a warning and returns, so the finally block still cancels
        // or updates the sync.
        if (cause instanceof LockFailedException) {
            LOGGER.warn("Can't perform update of ABAP sources for SAP system configuration " + configurationId
                    + " since the Git repository at " + repositoryLocation + " is currently locked. " +
                    "The most likely reason is a second active instance of Melnevo which is accessing the same Git " +
                    "repository location. You may consider to configure the SAP system connection only in one instance " +
                    "or use separate working directories in the two Melnevo instances.", e);
            return;
        }

        throw createIdentifiableException("Unexpected internal JGit error when updating Git repository for ABAP sources.", e);
    }

    /**
     * Creates the actual {@link AbapGitImporter}.
     */
    @VisibleForTesting
    protected AbapGitImporter createImporter(CanonicalFile repositoryLocation) throws GitBridgeException {
        return new AbapGitImporter(repositoryLocation, "nomail.com", AbapGitImporterUtils.DEFAULT_MAX_COMMIT_GAP_SECONDS,
                isAllDelta);
    }

    /**
     * Returns the working directory which contains the ABAP export ZIP files that have not been imported yet.
     */
    public CanonicalFile getWorkingDirectory() throws StorageException {
        return buildRepositoryLocation(WORKING_DIR);
    }

    /**
     * Returns the {@link CanonicalFile} to the directory where incoming ABAP exports are staged before being moved to
     * the {@link #getWorkingDirectory() working directory}.
     */
    public CanonicalFile getUploadStagingDirectory() throws StorageException {
        return buildRepositoryLocation(UPLOAD_STAGING_DIR);
    }

    /**
     * Saves the ABAP Zipfile given by the zip content to the staging directory and moves it to the working directory,
     * from where it will be imported.
     *
     * @param updateMode Whether we have received a full export or a delta export.
     * @throws StorageException If the creation of the staging directory or the creation of the zip in the working
     * directory fails.
     */
    public CanonicalFile saveWorkingFile(byte[] zipContent, EUpdateMode updateMode)
            throws StorageException {
        CanonicalFile stagedFile = createStagedFile();
        try {
            FileSystemUtils.writeFileBinary(stagedFile.toPath(), zipContent);
            return publishToWorkingDirectory(stagedFile, updateMode);
        } catch (IOException e) {
            throw createIdentifiableException("Unable to write Zip file to " + stagedFile.getName(), e);
        } finally {
            // The staged file is removed on every path; after a successful move deleteIfExists
            // finds nothing.
            deleteStagedFile(stagedFile);
        }
    }

    /**
     * Streams the ABAP Zipfile from the given {@link InputStream} to a {@link #getUploadStagingDirectory() staging
     * directory} on disk. Only zips passing {@link AbapGitImporterUtils#validateAbapExportZip} are moved to the
     * {@link #getWorkingDirectory() working directory} and thus imported.
     *
     * @throws StorageException If the creation of the staging directory or the creation of the zip in the working
     * directory fails.
     * @throws InvalidAbapExportZipException if the zip content is not a valid ABAP export zip, indicating the reason.
     */
    public CanonicalFile saveWorkingFile(InputStream zipContent) throws StorageException, InvalidAbapExportZipException {
        CanonicalFile stagedFile = createStagedFile();
        try {
            // Copy first to a fixed disk location, this guarantees that large files do not
            // consume all memory
            try (OutputStream outputStream = Files.newOutputStream(stagedFile.toPath())) {
                FileSystemUtils.copy(zipContent, outputStream);
            }
            // Validation runs on the fully written disk copy, before anything reaches the working
            // directory.
            String invalidityReason = AbapGitImporterUtils.validateAbapExportZip(stagedFile);
            if (invalidityReason != null) {
                throw new InvalidAbapExportZipException(prependConfigurationId(invalidityReason));
            }
            return publishToWorkingDirectory(stagedFile, readUpdateMode(stagedFile));
        } catch (IOException e) {
            throw createIdentifiableException("Unable to store the transferred ABAP export Zip file.", e);
        } finally {
            deleteStagedFile(stagedFile);
        }
    }

    private EUpdateMode readUpdateMode(CanonicalFile stagedFile) throws InvalidAbapExportZipException, IOException {
        try (ZipFile zipFile = new ZipFile(stagedFile, AbapUtils.ABAP_ZIP_ENCODING)) {
            if (ExportMetaData.readIsFullExport(zipFile)) {
                return EUpdateMode.FULL;
            } else {
                return EUpdateMode.INCREMENT;
            }
        } catch (GitBridgeException e) {
            // Unreadable metadata is reported as an invalid zip rather than a storage failure.
            throw new InvalidAbapExportZipException(
                    prependConfigurationId("Unable to read the export meta data: " + e.getMessage()), e);
        }
    }

    private CanonicalFile createStagedFile() throws StorageException {
        CanonicalFile stagingDirectory = getUploadStagingDirectory();
        try {
            FileSystemUtils.ensureDirectoryExists(stagingDirectory);
            // Sweeping on each staging keeps crash leftovers bounded without a separate cleanup
            // job.
            sweepStaleStagedFiles(stagingDirectory);
            // A random UUID suffix lets concurrent uploads stage side by side without colliding.
            return new CanonicalFile(stagingDirectory, String.format(STAGING_FILE_NAME_FORMAT, UUID.randomUUID()));
        } catch (IOException e) {
            throw createIdentifiableException("Unable to prepare the staging directory " + stagingDirectory, e);
        }
    }

    /**
     * Deletes staged files left behind by transfers that never completed (e.g. because the Melnevo instance crashed
     * in the middle of a transfer) so they do not accumulate indefinitely.
     */
    private static void sweepStaleStagedFiles(CanonicalFile stagingDirectory) {
        File[] stagedFiles = stagingDirectory.listFiles();
        // listFiles returns null when the directory cannot be listed, in which case nothing is
        // swept.
        if (stagedFiles == null) {
            return;
        }
        long staleBefore = System.currentTimeMillis() - STALE_STAGING_AGE.toMillis();
        for (File stagedFile : stagedFiles) {
            // Only files older than 24 hours are removed, so uploads that are still being written
            // are left alone.
            if (stagedFile.lastModified() < staleBefore) {
                try {
                    Files.delete(stagedFile.toPath());
                } catch (IOException e) {
                    LOGGER.warn("Unable to delete orphaned staged ABAP export " + stagedFile, e);
                }
            }
        }
    }

    private void deleteStagedFile(CanonicalFile stagedFile) {
        try {
            Files.deleteIfExists(stagedFile.toPath());
        } catch (IOException e) {
            LOGGER.warn(prependConfigurationId("Unable to delete staged ABAP export " + stagedFile), e);
        }
    }

    private CanonicalFile publishToWorkingDirectory(CanonicalFile stagedFile, EUpdateMode updateMode)
            throws StorageException, IOException {
        CanonicalFile workingDirectory = getWorkingDirectory();
        FileSystemUtils.ensureDirectoryExists(workingDirectory);

        // The name is checked just before the move; publishing is serialized so concurrent uploads
        // cannot take the same name between the check and the move.
        CanonicalFile targetFile;
        synchronized (PUBLISH_LOCK) {
            targetFile = resolveUnusedWorkingFile(workingDirectory, updateMode);
            // A single atomic move guarantees that the importer never observes a partially uploaded ABAP export.
            try {
                Files.move(stagedFile.toPath(), targetFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                throw createIdentifiableException("Unable to move the ABAP export from '" + UPLOAD_STAGING_DIR + "' to '"
                        + WORKING_DIR + "' atomically. Both directories must reside on the same file system, "
                        + "because an import must never observe a partially written export.", e);
            }
        }
        return targetFile;
    }

    /**
     * Returns a file in the working directory that is not used yet. If the name for the current timestamp is taken,
     * the timestamp is advanced by one millisecond per attempt.
     */
    private CanonicalFile resolveUnusedWorkingFile(CanonicalFile workingDirectory, EUpdateMode updateMode)
            throws StorageException, IOException {
        // Example: if the name for 12:00:00.000 is taken, 12:00:00.001 is tried next, up to 1000
        // attempts, after which a StorageException is thrown.
        LocalDateTime timestamp = now();
        for (int attempt = 0; attempt < MAX_FILE_NAME_ATTEMPTS; attempt++) {
            CanonicalFile candidate = new CanonicalFile(workingDirectory,
                    AbapRepositoryUtil.createZipFileName(updateMode, exportHistoryId, timestamp));
            if (!candidate.exists()) {
                return candidate;
            }
            timestamp = timestamp.plus(1, ChronoUnit.MILLIS);
        }
        throw new StorageException(prependConfigurationId(
                "Unable to find an unused export file name in " + workingDirectory + "."));
    }

    @VisibleForTesting
    protected LocalDateTime now() {
        return LocalDateTime.now();
    }

    private String prependConfigurationId(String message) {
        return configurationId + ": " + message;
    }

    private StorageException createIdentifiableException(String message, Throwable cause) {
        return new StorageException(prependConfigurationId(message), cause);
    }

    /**
     * Builds the location of the given sub path of this ABAP repository.
     */
    @VisibleForTesting
    protected CanonicalFile buildRepositoryLocation(String subPath) throws StorageException {
        return AbapRepositoryUtil.buildRepositoryLocation(configurationId, subPath, serverOptionIndex);
    }

    /**
     * Moves the given zip from the working directory to the archive directory inside the repository directory.
     */
    private void archiveZipFile(CanonicalFile zipFile) throws StorageException {
        try {
            AbapGitImporterUtils.archiveAbapZip(zipFile, buildRepositoryLocation(ARCHIVE_DIR));
        } catch (GitBridgeException e) {
            throw createIdentifiableException("Unable to archive processed file " + zipFile.getName(), e);
        }
    }

    /**
     * Archives the oldest zip from the working directory.
     *
     * @throws StorageException if archiving of the zip file fails.
     */
    protected void archiveOldestZip() throws StorageException {

        try {
            // The first entry of the sorted list is treated as the oldest zip; with an empty
            // working directory nothing happens.
            Optional<CanonicalFile> oldestZip = AbapGitImporterUtils.getSortedExportZips(getWorkingDirectory())
                    .stream()
                    .findFirst();

            if (oldestZip.isPresent()) {
                archiveZipFile(oldestZip.get());
            }
        } catch (IOException e) {
            throw new StorageException("Could not archive oldest zip from working directory", e);
        }
    }

    /** @return The unique id of the export history (used in exported Zip file names). */
    public String getExportHistoryId() {
        return exportHistoryId;
    }

    // the index calls in these methods are extracted to make this class testable
	@VisibleForTesting
	protected String registerAbapMelnevoSync() throws StorageException {
		return abapMelnevoSyncIndex.registerAbapMelnevoSync(configurationId);
	}

	@VisibleForTesting
	protected void updateSapSystemProjects(String syncId, UpdateResult lastResult, File repositoryLocation)
			throws StorageException {
		// getCommitTime is assumed present whenever a commit was performed.
		if (lastResult.isAnyCommitPerformed()) {
			abapMelnevoSyncIndex.setStateToUpdating(configurationId, syncId, lastResult.getCommitTime().get());
			boolean anyProjectUpdated = AbapProjectUtils.updateProjects(configurationId, indexLayer);

			// fallback if no project has updated
			if (!anyProjectUpdated) {
				AbapProjectUtils.updateProjects(repositoryLocation, indexLayer);
			}
		} else {
			abapMelnevoSyncIndex.setStateToCanceled(configurationId, syncId);
		}
	}

	/**
	 * Cancel all running syncs of the corresponding repository.
	 *
	 * @throws StorageException If canceling the sync fails.
	 */
	public void cancelSynchronizations() throws StorageException {
		// Locks on the index class so this check-then-cancel does not interleave with other code
		// locking on the same class.
		synchronized (AbapMelnevoSyncIndex.class) {
			Optional<String> repositoryId = abapMelnevoSyncIndex.getSynchronizationId(configurationId);
			if (repositoryId.isPresent()) {
				abapMelnevoSyncIndex.setStateToCanceled(configurationId, repositoryId.get());
			}
		}
	}
}
