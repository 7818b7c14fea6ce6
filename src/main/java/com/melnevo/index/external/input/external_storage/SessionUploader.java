/*
 * Uploads pending external-analysis upload sessions to the external storage each one targets, and
 * records which storages changed and which sessions failed. Each processSession call runs the
 * upload path: the session's raw reports are compacted in batches, existing uploads are optionally
 * deleted, and the archive is stored and registered. The session is then deleted from the session
 * index, and the changed path is handed to the storage configuration. Results build up in a set of
 * changed storages and a map of errors by session id. Callers call processSession for each session
 * and then close, which schedules a synchronizer per changed storage and then throws one
 * aggregated exception if any session failed.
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
import com.melnevo.index.repository.artifact_store.ArtifactStoreChangeRetrieverInputIndex;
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
import org.jspecify.annotations.Nullable;

/**
 * Uploads sessions and optionally rescheduling the {@link ArtifactStoreChangeSynchronizerInputRunner}. Multiple
 * sessions should be processed, then the runner is rescheduled. Closing will schedule a synchronization.
 */
/* package */ class SessionUploader implements AutoCloseable {

	/**
	 * A single static logger serves the instance methods, the static report filters and the
	 * archive index access created in uploadSession.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	private final ExternalAnalysisImportSessionIndex sessionIndex;
	private final MigratedArchivePathsIndex migratedArchivePathsIndex;
	/**
	 * Held as a supplier and passed unevaluated to handleChangedPath, so only the storage
	 * configuration decides whether the index is ever fetched.
	 */
	private final SupplierWithException<ArtifactStoreChangeSynchronizerInputIndex, StorageException> synchronizerInputIndex;
	/**
	 * Fetched only in deleteExistingUploads, that is, only for REPLACE sessions that actually have
	 * archives to replace.
	 */
	private final SupplierWithException<ArtifactStoreChangeRetrieverInputIndex, StorageException> retrieverInputIndex;

	private final ExternalStorageProjectMappingId externalStorageProjectMappingId;
	private final IArchiveIndexProvider archiveIndexProvider;
	private final IClientProvider clientProvider;
	/**
	 * Invoked in close once for each entry of externalStoragesWithChanges; a StorageException it
	 * throws is logged there and not propagated.
	 */
	private final ConsumerWithException<IExternalStorageConfiguration, StorageException> scheduleChangeSynchronizer;

	/**
	 * A set, so several sessions that change storage configurations equal to each other cause only
	 * one scheduling call in close.
	 */
	private final Set<IExternalStorageConfiguration> externalStoragesWithChanges = new HashSet<>();
	/**
	 * HashMap keyed by session id: if two failures carry the same id, the later error replaces the
	 * earlier one.
	 */
	private final Map<String, Exception> errorsBySessionId = new HashMap<>();

	public SessionUploader(ExternalAnalysisImportSessionIndex sessionIndex,
						   MigratedArchivePathsIndex migratedArchivePathsIndex,
						   ExternalStorageProjectMappingId externalStorageProjectMappingId,
						   SupplierWithException<ArtifactStoreChangeSynchronizerInputIndex, StorageException> synchronizerInputIndex,
						   SupplierWithException<ArtifactStoreChangeRetrieverInputIndex, StorageException> retrieverInputIndex,
						   IArchiveIndexProvider archiveIndexProvider,
						   IClientProvider clientProvider,
						   ConsumerWithException<IExternalStorageConfiguration, StorageException> scheduleChangeSynchronizer) {
		this.sessionIndex = sessionIndex;
		this.migratedArchivePathsIndex = migratedArchivePathsIndex;
		this.synchronizerInputIndex = synchronizerInputIndex;
		this.retrieverInputIndex = retrieverInputIndex;
		this.archiveIndexProvider = archiveIndexProvider;
		this.clientProvider = clientProvider;
		this.scheduleChangeSynchronizer = scheduleChangeSynchronizer;
		this.externalStorageProjectMappingId = externalStorageProjectMappingId;
	}

	/**
	 * Processes the session and attempts to upload it to the external storage.
	 */
	public boolean processSession(ExternalAnalysisSessionInfo session) {
		// A session without a target storage counts as success and leaves no trace in either the
		// change set or the error map.
		Optional<IExternalStorageConfiguration> externalStorage = session.getTargetStorage();
		if (externalStorage.isEmpty()) {
			return true;
		}

		SessionProcessingResult sessionProcessingResult = tryProcessSession(session, externalStorage.get());
		// On failure the error goes into the map; on success with changes the storage goes into
		// the set; on success without changes nothing is recorded.
		sessionProcessingResult.consumeChangedExternalStorageOrError(
				externalStoragesWithChanges::add,
				error -> errorsBySessionId.put(session.getSessionId(), error));

		// False only when tryProcessSession caught an exception; the error itself surfaces later
		// from close.
		return sessionProcessingResult.isSuccess();
	}

	private SessionProcessingResult tryProcessSession(ExternalAnalysisSessionInfo session,
													  IExternalStorageConfiguration externalStorage) {
		try {
			LOGGER.debug("Using write commit: {}", session.getCommit());
			// The session is deleted only after uploadSession returns normally, including when it
			// skipped the upload and returned empty. If the upload throws, the session stays in
			// the index.
			Optional<String> newUploadedPath = uploadSession(session, externalStorage);
			sessionIndex.deleteSession(session.getSessionId());
			if (newUploadedPath.isEmpty()) {
				return SessionProcessingResult.ofSuccessWithoutChanges();
			}

			// If this throws, the session is already deleted but the result is still a failure.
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
	 * @return whether a change of the external storage was recorded
	 */
	private boolean storeChangedPath(ExternalAnalysisSessionInfo session,
									 IExternalStorageConfiguration externalStorage, String newUploadedPath)
			throws StorageException {
		// Migration uploads never report a change, so they never cause a synchronizer to be
		// scheduled.
		if (session.isMigration()) {
			return false;
		}

		// The storage configuration decides whether the new path can be synchronized; when it
		// returns false, only a warning is logged and the session still succeeds.
		boolean scheduleChangeSynchronizer = externalStorage.handleChangedPath(synchronizerInputIndex,
				newUploadedPath);
		if (!scheduleChangeSynchronizer) {
			LOGGER.warn("Upload from session '{}' will only be available after next reanalysis.",
					session.getSessionId());
		}
		return scheduleChangeSynchronizer;
	}

	private Optional<String> uploadSession(ExternalAnalysisSessionInfo session,
								   IExternalStorageConfiguration externalStorage)
			throws RepositoryException, StorageException, ProjectConfigurationException, IOException {
		// Skipped only when both conditions hold: the session has no revision and its branch name
		// is anonymous. A session with a revision is uploaded even on an anonymous branch.
		if (session.getRevision().isEmpty() &&
				GitRefUtils.isAnonymousBranchName(session.getCommit().getBranchName())) {
			LOGGER.info("Skipping upload session '{}' for commit '{}' because it references an anonymous branch.",
					session.getSessionId(),
					session.getCommit());
			return Optional.empty();
		}

		Collection<ExternalAnalysisImportInfoReport> reports = compactReports(session);
		// With nothing to upload, no client or index access is created and nothing is deleted,
		// even for REPLACE sessions.
		if (reports.isEmpty()) {
			return Optional.empty();
		}

		SimpleArtifactStoreClientBase<?> client = clientProvider.createClient(externalStorage);
		IArchiveIndexAccess archiveIndexAccess = IArchiveIndexAccess.create(externalStorage, archiveIndexProvider,
				LOGGER);
		// Existing uploads are deleted before the new archive is stored, so the replacement is not
		// among the archives removed.
		if (session.getExistingUploadHandling() == EExistingUploadHandling.REPLACE) {
			deleteExistingUploads(session, client, archiveIndexAccess, externalStorage);
		}

		OutgoingExternalStorageArchive archive = storeArchive(session, externalStorage, client, reports);
		archiveIndexAccess.registerUploadedArchive(archive.getTargetPath());
		return Optional.of(archive.getTargetPath());
	}

	private void deleteExistingUploads(ExternalAnalysisSessionInfo session,
									   SimpleArtifactStoreClientBase<?> client,
									   IArchiveIndexAccess archiveIndexAccess,
									   IExternalStorageConfiguration externalStorage)
			throws StorageException, RepositoryException {
		// An empty list means nothing is deleted and no revision is recorded in the retriever
		// input index.
		List<String> archivesToReplace = archiveIndexAccess.getKnownArchivesForSessionTarget(session);
		if (archivesToReplace.isEmpty()) {
			LOGGER.debug("Found no existing upload to replace for commit '{}' partition '{}'.",
					session::getCommit, session::getPartition);
			return;
		}

		ICommitIdentifier commitIdentifier = ICommitIdentifier.from(session);
		// The revision is recorded as having removed archives first; the files are deleted next,
		// and then they are removed from the archive index.
		retrieverInputIndex.get()
				.addRevisionsWithRemovedArchives(List.of(commitIdentifier.indexRevision()));
		client.deleteFiles(externalStorage.repositoryOrBucketName(), archivesToReplace);
		archiveIndexAccess.removeArchives(List.of(commitIdentifier.indexRevision()), archivesToReplace);

		LOGGER.info("Deleted {} existing upload(s) for '{}' partition '{}' before storing the replacement.",
				archivesToReplace.size(), commitIdentifier, session.getPartition());
	}

	private OutgoingExternalStorageArchive storeArchive(ExternalAnalysisSessionInfo session,
														IExternalStorageConfiguration externalStorage,
														SimpleArtifactStoreClientBase<?> client,
														Collection<ExternalAnalysisImportInfoReport> reports)
			throws IOException, StorageException, RepositoryException {
		// The target path used for the migration record, the upload and the archive index all
		// comes from this archive.
		OutgoingExternalStorageArchive archive = new OutgoingExternalStorageArchive(session,
				externalStorageProjectMappingId, reports);
		LOGGER.traceEntry("Storing external analysis data archive with {} bytes at '{}'.", archive.getContentSizeInBytes(), archive.getTargetPath());

		// The migrated path is recorded before the file is put, so a failure to record it aborts
		// the upload.
		if (session.isMigration()) {
			storeMigratedPath(session, archive);
		}

		client.putFile(externalStorage.repositoryOrBucketName(), archive);

		LOGGER.debug("Stored archive for session {} successfully at '{}'.", session::getSessionId, archive::getTargetPath);

		// traceExit logs and returns the archive it is given.
		return LOGGER.traceExit("Successfully stored external analysis data archive '{}'.", archive);
	}

	private void storeMigratedPath(ExternalAnalysisSessionInfo session, OutgoingExternalStorageArchive archive)
			throws StorageException {
		// A path that was already migrated is only logged; the record and the upload still
		// proceed.
		if (migratedArchivePathsIndex.wasMigrated(archive.getTargetPath())) {
			LOGGER.info("Reuploading '{}' which was already migrated by a previous session or another project.",
					archive.getTargetPath());
		}
		try {
			migratedArchivePathsIndex.addMigratedPath(archive.getTargetPath());
		} catch (StorageException e) {
			// avoid rollback after reupload
			LOGGER.atError().withThrowable(e)
					.log("Failed to store migrated archive path '{}'. Session '{}' will not be migrated to avoid a rollback.",
							archive.getTargetPath(),
							session.getSessionId());

			// Rethrowing stops storeArchive before putFile, so no file is uploaded without its
			// migrated-path record.
			throw e;
		}
	}

	/**
	 * Compacts all raw reports of the session, processed in batches of uniform paths, into the reports to upload.
	 */
	private Collection<ExternalAnalysisImportInfoReport> compactReports(ExternalAnalysisSessionInfo session)
			throws StorageException, IOException {
		CompactionPipeline pipeline = new CompactionPipeline();

		// Guava's Iterables.partition rejects a size of zero or less. With 2500 paths and a batch
		// size of 1000, it yields batches of 1000, 1000 and 500.
		int batchSize = session.getUniformPathBatchSize();

		for (List<String> uniformPathsBatch : Iterables.partition(sessionIndex.getUniformPathsInSession(session),
				batchSize)) {
			// All batches feed one pipeline, and the reports are built only after the last batch,
			// so compaction spans the whole session.
			getRawReports(session, uniformPathsBatch).forEach(pipeline::accept);
		}
		return pipeline.buildReports();
	}

	/**
	 * Returns all non-pre-parsed reports (raw reports) in the session that match the given uniform paths.
	 */
	private Stream<ExternalAnalysisImportInfoReport> getRawReports(ExternalAnalysisSessionInfo session,
																   Collection<String> uniformPaths)
			throws StorageException {
		// The map may hold null values, which Stream.ofNullable drops. The raw-path filter runs
		// before the cast, so only infos with a raw report path are cast to reports. Blank reports
		// are removed last.
		return sessionIndex.getImportInfos(session, uniformPaths).values().stream()
				.flatMap(Stream::ofNullable)
				.flatMap(importInfos -> importInfos.getInfos().stream()
						.filter(SessionUploader::isRawReportPath))
				.map(ExternalAnalysisImportInfoReport.class::cast)
				.filter(SessionUploader::filterEmptyReport);
	}

	/**
	 * Skip report and warn about it if its data is blank.
	 */
	private static boolean filterEmptyReport(ExternalAnalysisImportInfoReport report) {
		// isBlank also rejects data made only of whitespace; such a report is dropped with a
		// warning rather than failing the session.
		if (report.getData().isBlank()) {
			LOGGER.warn("Skipping empty report '{}'. Please avoid uploading empty reports, " +
					"as they add unnecessary processing overhead.", report.getReportUniformPath());
			return false;
		}
		return true;
	}

	private static boolean isRawReportPath(ExternalAnalysisImportInfo<?> info) {
		String uniformPath = info.getUniformPath();
		// An info whose path is not a raw report path is logged as an error and excluded, while
		// the rest of the session is still uploaded.
		if (ExternalAnalysisImportInfoReport.isRawReportPath(uniformPath)) {
			return true;
		}

		LOGGER.error(
				"External uploads contained a pre-parsed report for the uniform path '{}'. This trigger can only " +
						"handle raw reports, hence this upload will be ignored. This probably happened because a " +
						"service implementation pre-parsed the report. Please report this to the Melnevo support if" +
						" possible.", uniformPath);
		return false;
	}

	@Override
	public void close() throws RepositoryException, RescheduleRequestedException {
		// Synchronizers are scheduled before errors are thrown, so storages changed by successful
		// sessions are synchronized even when other sessions failed.
		scheduleChangeSynchronizers(externalStoragesWithChanges);
		throwAggregatedErrorsIfNotEmpty(errorsBySessionId);
	}

	private void scheduleChangeSynchronizers(Set<IExternalStorageConfiguration> externalStoragesWithChanges) {
		// A failure for one storage is logged and the loop continues with the remaining storages.
		for (IExternalStorageConfiguration externalStorage : externalStoragesWithChanges) {
			try {
				scheduleChangeSynchronizer.accept(externalStorage);
			} catch (StorageException e) {
				LOGGER.atError().withThrowable(e).log(
						"Failed to schedule change synchronizer for external storage '{}'. Changes may only be available after re-analysis.",
						externalStorage.id());
			}
		}
	}

	private static void throwAggregatedErrorsIfNotEmpty(Map<String, Exception> errorsBySessionId)
			throws RepositoryException {
		if (errorsBySessionId.isEmpty()) {
			return;
		}

		// The message lists every failed session id, for example "Failed to upload session(s) [a,
		// b].". The order follows the HashMap and is not guaranteed. Each original error is
		// attached as a suppressed exception.
		RepositoryException aggregatedException = new RepositoryException(
				"Failed to upload session(s) [%s].".formatted(String.join(", ", errorsBySessionId.keySet())));
		errorsBySessionId.values().forEach(aggregatedException::addSuppressed);
		throw aggregatedException;
	}

	/**
	 * The result of processing and uploading a session.
	 */
	private record SessionProcessingResult(
			@Nullable IExternalStorageConfiguration changedExternalStorage,
			@Nullable Exception exception
	) {
		/**
		 * Creates a result for successful processing, where the external storage changed and should be synchronized.
		 */
		private static SessionProcessingResult ofSuccessWithChanges(IExternalStorageConfiguration changedExternalStorage) {
			// The three factories never set both fields, so a result is exactly one of: changed,
			// unchanged, or failed.
			return new SessionProcessingResult(changedExternalStorage, null);
		}

		/**
		 * Creates a result for successful processing without changes to the external storage.
		 */
		private static SessionProcessingResult ofSuccessWithoutChanges() {
			return new SessionProcessingResult(null, null);
		}

		/**
		 * Creates a result for failed processing.
		 */
		private static SessionProcessingResult ofFailure(Exception exception) {
			return new SessionProcessingResult(null, exception);
		}

		public boolean isSuccess() {
			// Success depends only on the exception; it does not matter whether a changed storage
			// is present.
			return exception == null;
		}

		/**
		 * At most one consumer is invoked. If processing failed, the error is consumed; otherwise, the changed
		 * external storage is consumed if there is one.
		 */
		public void consumeChangedExternalStorageOrError(Consumer<IExternalStorageConfiguration> changedExternalStorageConsumer,
														 Consumer<Exception> errorConsumer) {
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
