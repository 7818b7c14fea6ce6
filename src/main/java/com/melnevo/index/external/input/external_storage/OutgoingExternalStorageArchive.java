/*
 * Packs all reports of one upload session into a single in-memory ZIP and exposes it as a
 * repeatable data stream, its byte size and the storage path it is uploaded to. The constructor
 * first builds the target path from the storage prefix, project mapping id, current date, commit
 * path elements, partition and session id. It then writes each report into the ZIP under its
 * format directory, with a content hash added to the file name. The path, bytes and size are fixed
 * once built, so each getDataStream call returns a new stream over the same bytes.
 */
package com.melnevo.index.external.input.external_storage;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.repository.artifact_store.external_storage.ExternalStorageConstants;
import com.melnevo.index.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link IOutgoingExternalStorageFile} that archives all {@link ExternalAnalysisImportInfoReport}s for a single
 * {@link ExternalAnalysisSessionInfo} into a ZIP.
 */
public class OutgoingExternalStorageArchive implements IOutgoingExternalStorageFile {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String PATH_SEPARATOR = "/";

	private final String targetPath;
	private final byte[] content;
	private final long contentSizeInBytes;

	/**
	 * @throws IOException if the content can not be copied to the internal buffer
	 */
	public OutgoingExternalStorageArchive(ExternalAnalysisSessionInfo session,
										  ExternalStorageProjectMappingId projectMappingId,
										  Collection<ExternalAnalysisImportInfoReport> reports) throws IOException {
		// Built before the archive is written: a session without a target storage fails here with
		// an IllegalStateException and no ZIP is produced.
		targetPath = buildTargetPath(session, projectMappingId);

		// we copy the archive to memory to ensure we can create an input stream using the byte array
		try (ByteArrayOutputStream contentStream = new ByteArrayOutputStream()) {
			// The size stored is the count returned by the byte-counting writer for everything the
			// callback wrote into the buffer.
			contentSizeInBytes = StreamUtils.writeWithByteCounter(contentStream,
					stream -> {
						writeArchive(reports, stream);
					});
			// Taken only after writeArchive returns, because closing the ZipArchiveOutputStream
			// there writes the ZIP's central directory; bytes copied earlier would not form a
			// complete archive.
			content = contentStream.toByteArray();
		}
	}

	@Override
	public InputStream getDataStream() {
		// Each call wraps the same array in a new stream, so the upload can read the data more
		// than once.
		return new ByteArrayInputStream(content);
	}

	@Override
	public long getContentSizeInBytes() {
		return contentSizeInBytes;
	}

	@Override
	public String getTargetPath() {
		return targetPath;
	}

	private static String buildTargetPath(ExternalAnalysisSessionInfo session,
										  ExternalStorageProjectMappingId projectMappingId) {
		// The session id serves both as context for the missing-storage error and as the archive
		// file name.
		List<String> pathElements = createPathElements(
				session,
				projectMappingId,
				getTargetStorage(session, session.getSessionId()),
				session.getSessionId()
		);

		return OutgoingExternalStorageFilePathCreator.concatenatePathElements(
				pathElements,
				session.getSessionId(),
				LOGGER::warn
		);
	}

	private static List<String> createPathElements(ExternalAnalysisSessionInfo session,
												   ExternalStorageProjectMappingId projectMappingId,
												   IExternalStorageConfiguration externalStorage,
												   String sessionId) {
		List<String> pathElements = new ArrayList<>();

		// The order here fixes the directory layout: prefix, mapping id, date, commit elements,
		// then partition and report file.
		pathElements.add(externalStorage.uploadPathPrefix());
		pathElements.add(projectMappingId.toString());
		// Uses the time the archive is built, not the session's upload timestamp, so the same
		// session built on another day lands in another date directory.
		pathElements.add(getCurrentDate());

		pathElements.addAll(ICommitIdentifier.from(session).toPathElements());

		pathElements.addAll(List.of(
				"__partitions__",
				session.getPartition(),
				"__reports__",
				sessionId + ".zip"
		));

		// Drops empty segments, such as the "" prefix that S3ExternalStorageConfiguration stores
		// for a blank prefix, so the joined path has no empty directories; an empty partition
		// leaves "__partitions__" directly followed by "__reports__".
		return pathElements.stream()
				.filter(Predicate.not(StringUtils::isEmpty))
				.toList();
	}

	private static IExternalStorageConfiguration getTargetStorage(ExternalAnalysisSessionInfo session, String sessionId) {
		return session.getTargetStorage()
				.orElseThrow(() -> new IllegalStateException(
						"Attempted to upload session '%s' to external storage, but target storage is empty.".formatted(sessionId)
				));
	}

	private static String getCurrentDate() {
		return DateTimeUtils.formatTimestamp(
				DateTimeUtils.now().toEpochMilli(),
				ExternalStorageConstants.DATE_DIRECTORY_FORMATTER
		);
	}

	private static void writeArchive(Collection<ExternalAnalysisImportInfoReport> reports,
									 OutputStream stream) throws IOException {
		// Closing the ZIP stream finishes the archive and also closes the underlying buffer
		// stream.
		try (ZipArchiveOutputStream archive = new ZipArchiveOutputStream(stream)) {
			for (ExternalAnalysisImportInfoReport report : reports) {
				// Entry names take the form "<reportFormat>/<fileName>", so reports are grouped by
				// format inside the archive.
				ZipFileUtils.writeZipEntry(
						archive,
						String.join(PATH_SEPARATOR, report.getReportFormat(), getArchiveFileName(report)),
						report.getData()
				);
			}
		}
	}

	private static String getArchiveFileName(ExternalAnalysisImportInfoReport report) {
		// The hash goes before the last dot: for uniform path "src/a.xml" and data hash H the
		// entry becomes "src/a_H.xml". Reports with the same path but different data therefore get
		// distinct entries.
		Pair<String, String> pathSplitByFileEnding = StringUtils.splitAtLast(report.getReportUniformPath(), '.');

		String fileNameHash = "_" + XXHashUtils.xxhash64(report.getData());
		String fileNameWithoutEnding = pathSplitByFileEnding.getFirst();
		// If the name already ends in "_H" for the same data, the suffix is not added a second
		// time.
		if (!fileNameWithoutEnding.endsWith(fileNameHash)) {
			fileNameWithoutEnding = fileNameWithoutEnding + fileNameHash;
		}
		return fileNameWithoutEnding + "." + pathSplitByFileEnding.getSecond();
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
