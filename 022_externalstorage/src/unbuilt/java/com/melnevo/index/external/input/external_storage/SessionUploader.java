/*
 * Uploads external analysis import sessions to their target storage and then tells the change
 * synchronizers about the new archives. Callers pass each session to processSession and close the
 * uploader afterwards. processSession never throws: it records changed storages and per-session
 * errors in two collections, and close() first schedules one synchronizer per distinct changed
 * storage and then throws a single exception covering every failed session. For each session, the
 * upload path skips anonymous-branch commits, compacts the raw reports in batches, optionally
 * moves earlier archives into a "__retired__" folder, stores the archive and records it in the
 * archive index, stores metadata, and only then deletes the session.
 */
package com.melnevo.index.external.input.external_storage;

import com.google.common.collect.Iterables;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.external.input.external_storage.compaction.CompactionPipeline;
import com.melnevo.index.external.input.external_storage.migration.MigratedArchivePathsIndex;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.upload_sessions.EExistingUploadHandling;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeSynchronizerInputIndex;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.repository.git.GitRefUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Uploads the content of an external analysis import session to the configured external storage. Processes uniform
 * paths in batches of the session's configured batch size.
 */
class SessionUploader implements AutoCloseable {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ExternalAnalysisImportSessionIndex sessionIndex;
	private final MigratedArchivePathsIndex migratedArchivePathsIndex;
	private final SupplierWithException<ArtifactStoreChangeSynchronizerInputIndex, StorageException> synchronizerInputIndex;
	private final ExternalStorageProjectMappingId externalStorageProjectMappingId;
	private final IArchiveIndexProvider archiveIndexProvider;
	private final IClientProvider clientProvider;
	private final ConsumerWithException<IExternalStorageConfiguration, StorageException> scheduleChangeSynchronizer;

	/**
	 * A set, so a storage that several sessions changed is scheduled once in close().
	 */
	private final Set<IExternalStorageConfiguration> externalStoragesWithChanges = new HashSet<>();
	/**
	 * Keyed by session id, so a second failure for the same id replaces the first.
	 */
	private final Map<String, Exception> errorsBySessionId = new HashMap<>();

	public SessionUploader(
			ExternalAnalysisImportSessionIndex sessionIndex,
			MigratedArchivePathsIndex migratedArchivePathsIndex,
			ExternalStorageProjectMappingId externalStorageProjectMappingId,
			SupplierWithException<ArtifactStoreChangeSynchronizerInputIndex, StorageException> synchronizerInputIndex,
			IArchiveIndexProvider archiveIndexProvider,
			IClientProvider clientProvider,
			ConsumerWithException<IExternalStorageConfiguration, StorageException> scheduleChangeSynchronizer
	) {
		this.sessionIndex = sessionIndex;
		this.migratedArchivePathsIndex = migratedArchivePathsIndex;
		this.synchronizerInputIndex = synchronizerInputIndex;
		this.archiveIndexProvider = archiveIndexProvider;
		this.clientProvider = clientProvider;
		this.scheduleChangeSynchronizer = scheduleChangeSynchronizer;
		this.externalStorageProjectMappingId = externalStorageProjectMappingId;
	}

	/**
	 * Returns false when the session failed. The error is kept and only surfaces when close()
	 * throws.
	 */
	public boolean processSession(ExternalAnalysisSessionInfo session) {
		Optional<IExternalStorageConfiguration> externalStorage = session.getTargetStorage();
		if (externalStorage.isEmpty()) {
			// A session without a target storage counts as success, is left in the index and
			// changes nothing.
			return true;
		}

		SessionProcessingResult sessionProcessingResult = tryProcessSession(session, externalStorage.get());
		sessionProcessingResult.consumeChangedExternalStorageOrError(
				externalStoragesWithChanges::add,
				error -> errorsBySessionId.put(session.getSessionId(), error)
		);

		return sessionProcessingResult.isSuccess();
	}

	private SessionProcessingResult tryProcessSession(
			ExternalAnalysisSessionInfo session,
			IExternalStorageConfiguration externalStorage
	) {
		try {
			LOGGER.debug("Using write commit: {}", session.getCommit());
			Optional<String> newUploadedPath = uploadSession(session, externalStorage);

			// Reached only when uploadSession returned normally, including its empty results for
			// anonymous branches and sessions without reports. Those sessions are discarded too.
			// When the upload throws, the session stays in the index and can be retried.
			sessionIndex.deleteSession(session.getSessionId()); // delete only on successful upload

			if (newUploadedPath.isEmpty()) { // nothing uploaded
				return SessionProcessingResult.ofSuccessWithoutChanges();
			}

			boolean shouldSynchronize = storeChangedPath(session, externalStorage, newUploadedPath.get());
			if (shouldSynchronize) {
				return SessionProcessingResult.ofSuccessWithChanges(externalStorage);
			}

			return SessionProcessingResult.ofSuccessWithoutChanges();
		} catch (Exception e) {
			return SessionProcessingResult.ofFailure(e);
		}
	}

	/**
	 * @return whether the change synchronizer for this storage should be scheduled because the uploaded path is known, or
	 * false if the next reanalysis will handle it.
	 */
	private boolean storeChangedPath(
			ExternalAnalysisSessionInfo session,
			IExternalStorageConfiguration externalStorage,
			String newUploadedPath
	) throws StorageException {
		// Migration uploads never schedule the synchronizer or queue the path.
		if (session.isMigration()) {
			return false;
		}

		boolean scheduleChangeSynchronizer = externalStorage.handleChangedPath(synchronizerInputIndex, newUploadedPath);
		if (!scheduleChangeSynchronizer) {
			LOGGER.warn("Upload from session '{}' will only be available after next reanalysis.", session.getSessionId());
		}
		return scheduleChangeSynchronizer;
	}

	private Optional<String> uploadSession(
			ExternalAnalysisSessionInfo session,
			IExternalStorageConfiguration externalStorage
	) throws RepositoryException, StorageException, ProjectConfigurationException, IOException {
		// The anonymous-branch skip applies only when the session has no explicit revision.
		if (session.getRevision().isEmpty() && GitRefUtils.isAnonymousBranchName(session.getCommit().getBranchName())) {
			LOGGER.info("Skipping upload session '{}' for commit '{}' because it references an anonymous branch.",
					session.getSessionId(), session.getCommit());
			return Optional.empty();
		}

		Collection<ExternalAnalysisImportInfoReport> reports = compactReports(session);
		// The emptiness check runs after compaction, so sessions whose reports were all blank or
		// pre-parsed also upload nothing.
		if (reports.isEmpty()) { // Do not upload this archive if there are no reports
			return Optional.empty();
		}

		SimpleArtifactStoreClientBase<?> client = clientProvider.createClient(externalStorage);
		IArchiveIndexAccess archiveIndexAccess = IArchiveIndexAccess.create(externalStorage, archiveIndexProvider, LOGGER);
		// Retiring runs before the new archive is stored, so the replacement is not among the
		// archives that are moved.
		if (session.getExistingUploadHandling() == EExistingUploadHandling.REPLACE) {
			retireExistingUploads(session, client, archiveIndexAccess, externalStorage);
		}

		OutgoingExternalStorageArchive archive = storeArchive(session, externalStorage, client, reports);
		// The archive is registered in the index before the metadata file is written. If the
		// metadata upload fails, the archive stays registered, and the session survives for a
		// retry.
		archiveIndexAccess.registerUploadedArchive(archive.getTargetPath());
		storeMetadata(session, externalStorage, client, archive);

		return Optional.of(archive.getTargetPath());
	}

	private static void retireExistingUploads(
			ExternalAnalysisSessionInfo session,
			SimpleArtifactStoreClientBase<?> client,
			IArchiveIndexAccess archiveIndexAccess,
			IExternalStorageConfiguration externalStorage
	) throws StorageException, RepositoryException {
		// An empty list ends the method without touching storage or the index.
		List<String> archivesToReplace = archiveIndexAccess.getKnownArchivesForSessionTarget(session);
		if (archivesToReplace.isEmpty()) {
			LOGGER.debug("Found no existing upload to replace for commit '{}' partition '{}'.", session::getCommit, session::getPartition);
			return;
		}

		for (String archivePath : archivesToReplace) {
			client.moveFile(
					externalStorage.repositoryOrBucketName(),
					archivePath,
					getPathInRetiredDirectory(archivePath, externalStorage.uploadPathPrefix())
			);
		}

		ICommitIdentifier commitIdentifier = ICommitIdentifier.from(session);
		// The index entries are removed only after every move has finished. A failed move leaves
		// the index unchanged.
		archiveIndexAccess.removeArchives(commitIdentifier.indexRevision(), archivesToReplace);
		LOGGER.info(
				"Retired {} existing upload(s) for '{}' partition '{}' into '{}' before storing the replacement.",
				archivesToReplace.size(),
				commitIdentifier,
				session.getPartition(),
				"__retired__"
		);
	}

	/**
	 * Keeps the archive's path relative to the prefix under a "__retired__" folder. For example,
	 * prefix "data/" and archive "data/x/a.zip" give "data/__retired__/x/a.zip". With an empty
	 * prefix, the result is "__retired__/" followed by the archive path.
	 */
	private static String getPathInRetiredDirectory(String archivePath, String uploadPathPrefix) {
		return uploadPathPrefix + "__retired__/" + StringUtils.stripPrefix(archivePath, uploadPathPrefix);
	}

	private void storeMetadata(ExternalAnalysisSessionInfo session, IExternalStorageConfiguration externalStorage, SimpleArtifactStoreClientBase<?> client, OutgoingExternalStorageArchive archive) throws RepositoryException, IOException {
		// Metadata is written to the same bucket as the archive and is built from the stored
		// archive, so it is created after storeArchive.
		OutgoingExternalAnalysisSessionMetadata metadata = OutgoingExternalAnalysisSessionMetadata.create(session, archive, externalStorageProjectMappingId);
		LOGGER.traceEntry("Storing metadata file with {} bytes at '{}'.", metadata.getContentSizeInBytes(), metadata.getTargetPath());
		client.putFile(externalStorage.repositoryOrBucketName(), metadata);
		LOGGER.debug("Stored metadata for session {} successfully at '{}'.", session::getSessionId, metadata::getTargetPath);
		LOGGER.traceExit("Successfully stored metadata file at '{}'.", metadata.getTargetPath());
	}

	private OutgoingExternalStorageArchive storeArchive(
			ExternalAnalysisSessionInfo session,
			IExternalStorageConfiguration externalStorage,
			SimpleArtifactStoreClientBase<?> client,
			Collection<ExternalAnalysisImportInfoReport> reports
	) throws IOException, StorageException, RepositoryException {
		OutgoingExternalStorageArchive archive = new OutgoingExternalStorageArchive(session, externalStorageProjectMappingId, reports);
		LOGGER.traceEntry("Storing external analysis data archive with {} bytes at '{}'.", archive.getContentSizeInBytes(), archive.getTargetPath());
		// The migrated path is recorded before the upload, so a failure to record it stops the
		// archive from being written at all.
		if (session.isMigration()) {
			storeMigratedPath(session, archive);
		}
		client.putFile(externalStorage.repositoryOrBucketName(), archive);
		LOGGER.debug("Stored archive for session {} successfully at '{}'.", session::getSessionId, archive::getTargetPath);
		// traceExit returns its argument, so the stored archive itself is returned.
		return LOGGER.traceExit("Successfully stored external analysis data archive '{}'.", archive);
	}

	private void storeMigratedPath(
			ExternalAnalysisSessionInfo session,
			OutgoingExternalStorageArchive archive
	) throws StorageException {
		// An earlier migration only causes a log line here. The archive is still uploaded again.
		if (migratedArchivePathsIndex.wasMigrated(archive.getTargetPath())) {
			LOGGER.info("Reuploading '{}' which was already migrated by a previous session or another project.", archive.getTargetPath());
		}
		try {
			migratedArchivePathsIndex.addMigratedPath(archive.getTargetPath());
		} catch (StorageException e) {
			// Rethrow so that the upload is aborted and the session is not deleted.
			LOGGER.atError().withThrowable(e).log(
					"Failed to store migrated archive path '{}'. Session '{}' will not be migrated to avoid a rollback.",
					archive.getTargetPath(),
					session.getSessionId()
			);
			throw e;
		}
	}

	private Collection<ExternalAnalysisImportInfoReport> compactReports(ExternalAnalysisSessionInfo session) throws StorageException, IOException {
		CompactionPipeline pipeline = new CompactionPipeline();

		// Guava's partition yields consecutive lists of the batch size, with a shorter last one:
		// 250 paths with batch size 100 give 100, 100 and 50. A batch size below 1 makes partition
		// throw.
		for (List<String> uniformPathsBatch : Iterables.partition(sessionIndex.getUniformPathsInSession(session), session.getUniformPathBatchSize())) {
			getRawReports(session, uniformPathsBatch).forEach(pipeline::accept);
		}

		return pipeline.buildReports();
	}

	/**
	 * Null map values are dropped, infos that are not raw reports are discarded, and the rest are
	 * cast to reports and filtered for blank data.
	 */
	private Stream<ExternalAnalysisImportInfoReport> getRawReports(ExternalAnalysisSessionInfo session, Collection<String> uniformPaths) throws StorageException {
		return sessionIndex.getImportInfos(session, uniformPaths).values().stream()
				.flatMap(Stream::ofNullable)
				.flatMap(importInfos -> importInfos.getInfos().stream().filter(SessionUploader::isRawReportPath))
				.map(ExternalAnalysisImportInfoReport.class::cast)
				.filter(SessionUploader::filterEmptyReport);
	}

	/**
	 * Filters out blank reports, which are not archived.
	 */
	private static boolean filterEmptyReport(ExternalAnalysisImportInfoReport report) {
		// isBlank also rejects whitespace-only data, not only empty data.
		if (report.getData().isBlank()) {
			LOGGER.warn(
					"Skipping empty report '{}'. Please avoid uploading empty reports, as they add unnecessary processing overhead.",
					report.getReportUniformPath()
			);
			return false;
		}
		return true;
	}

	/**
	 * Returns true if the uniform path is a raw report file. Pre-parsed reports are rejected, as this trigger can only
	 * handle raw reports.
	 */
	private static boolean isRawReportPath(ExternalAnalysisImportInfo<?> info) {
		String uniformPath = info.getUniformPath();
		if (ExternalAnalysisImportInfoReport.isRawReportPath(uniformPath)) {
			return true;
		}
		LOGGER.error(
				"External uploads contained a pre-parsed report for the uniform path '{}'. " +
						"This trigger can only handle raw reports, hence this upload will be ignored. This probably happened because a service implementation pre-parsed the report. " +
						"Please report this to the Melnevo support if possible.",
				uniformPath
		);
		return false;
	}

	@Override
	public void close() throws RepositoryException, RescheduleRequestedException {
		// Scheduling happens before errors are thrown, so successful sessions reach their
		// synchronizers even when others failed. Scheduling failures are only logged.
		scheduleChangeSynchronizers(externalStoragesWithChanges);
		throwAggregatedErrorsIfNotEmpty(errorsBySessionId);
	}

	private void scheduleChangeSynchronizers(Set<IExternalStorageConfiguration> externalStoragesWithChanges) {
		for (IExternalStorageConfiguration externalStorage : externalStoragesWithChanges) {
			try {
				scheduleChangeSynchronizer.accept(externalStorage);
			} catch (StorageException e) {
				LOGGER.atError().withThrowable(e).log(
						"Failed to schedule change synchronizer for external storage '{}'. Changes may only be available after re-analysis.",
						externalStorage.id()
				);
			}
		}
	}

	private static void throwAggregatedErrorsIfNotEmpty(Map<String, Exception> errorsBySessionId) throws RepositoryException {
		if (errorsBySessionId.isEmpty()) {
			return;
		}

		RepositoryException aggregatedException = new RepositoryException(
				"Failed to upload session(s) [%s].".formatted(String.join(", ", errorsBySessionId.keySet()))
		);
		// The message lists every failed session id in HashMap order, and each original exception
		// is attached as suppressed.
		errorsBySessionId.values().forEach(aggregatedException::addSuppressed);
		throw aggregatedException;
	}

	/**
	 * A failure holds only the exception. A success holds the changed storage, or null when no
	 * synchronization is needed.
	 */
	private record SessionProcessingResult(@Nullable IExternalStorageConfiguration changedExternalStorage,
										   @Nullable Exception exception) {

		private static SessionProcessingResult ofSuccessWithChanges(IExternalStorageConfiguration changedExternalStorage) {
			return new SessionProcessingResult(changedExternalStorage, null);
		}

		private static SessionProcessingResult ofSuccessWithoutChanges() {
			return new SessionProcessingResult(null, null);
		}

		private static SessionProcessingResult ofFailure(Exception exception) {
			return new SessionProcessingResult(null, exception);
		}

		public boolean isSuccess() {
			return exception == null;
		}

		public void consumeChangedExternalStorageOrError(
				Consumer<IExternalStorageConfiguration> changedExternalStorageConsumer,
				Consumer<Exception> errorConsumer
		) {
			// An error takes precedence, and the storage consumer is not called for a failed
			// session.
			if (exception != null) {
				errorConsumer.accept(exception);
				return;
			}
			if (changedExternalStorage != null) {
				changedExternalStorageConsumer.accept(changedExternalStorage);
			}
		}
	}
}
