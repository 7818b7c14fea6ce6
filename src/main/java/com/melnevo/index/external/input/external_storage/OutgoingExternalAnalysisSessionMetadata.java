package com.melnevo.index.external.input.external_storage;

import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ExternalStorageProjectMappingId;

/**
 * Holds the metadata of an external analysis session.
 */
class OutgoingExternalAnalysisSessionMetadata implements IOutgoingExternalStorageFile {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Built from the upload path prefix, the project mapping id, a fixed "__metadata__" folder and
	 * "<sessionId>.json".
	 */
	private final String targetPath;
	/**
	 * The serialized metadata is held fully in memory; getDataStream wraps this same array on
	 * every call, so each call starts a fresh read from the beginning.
	 */
	private final byte[] content;
	private final long contentSizeInBytes;

	private OutgoingExternalAnalysisSessionMetadata(String targetPath, byte[] content,
			long contentSizeInBytes) {
		this.targetPath = targetPath;
		this.content = content;
		this.contentSizeInBytes = contentSizeInBytes;
	}

	/**
	 * Creates a new {@link OutgoingExternalAnalysisSessionMetadata} for the given parameters.
	 *
	 * @param session                         the session that the metadata should be created for.
	 * @param outgoingArchive                 the archive that is uploaded for the session.
	 * @param externalStorageProjectMappingId the project mapping of the external storage for the session.
	 * @throws IOException if the metadata cannot be written.
	 */
	public static OutgoingExternalAnalysisSessionMetadata create(
			ExternalAnalysisSessionInfo session, IOutgoingExternalStorageFile outgoingArchive,
			ExternalStorageProjectMappingId externalStorageProjectMappingId) throws IOException {
		try (ByteArrayOutputStream contentStream = new ByteArrayOutputStream()) {
			// The byte counter gives the size up front, so callers can report the content length
			// without reading the stream.
			long dataSize = StreamUtils.writeWithByteCounter(contentStream,
					stream -> stream.write(createMetadata(session, outgoingArchive).serialize()));
			byte[] content = contentStream.toByteArray();

			return new OutgoingExternalAnalysisSessionMetadata(
					buildTargetPath(session, externalStorageProjectMappingId), content, dataSize);
		}
	}

	/**
	 * Creates the metadata for the given {@link ExternalAnalysisSessionInfo} and {@link IOutgoingExternalStorageFile}.
	 *
	 * @param session         the session that the metadata should be created for.
	 * @param outgoingArchive the archive that is uploaded for the session.
	 * @return the metadata.
	 */
	private static ExternalAnalysisSessionMetadata createMetadata(ExternalAnalysisSessionInfo session,
			IOutgoingExternalStorageFile outgoingArchive) {
		// The metadata records where the archive is uploaded, so the archive's target path must be
		// final before this is called.
		return new ExternalAnalysisSessionMetadata(outgoingArchive.getTargetPath(), session.getMessage());
	}

	private static String buildTargetPath(ExternalAnalysisSessionInfo session,
			ExternalStorageProjectMappingId externalStorageProjectMappingId) {
		// The session id is passed along with the path elements, and problems found while joining
		// them are only logged as warnings, not thrown.
		return OutgoingExternalStorageFilePathCreator.concatenatePathElements(
				createPathElements(session, externalStorageProjectMappingId), session.getSessionId(), LOGGER::warn);
	}

	private static List<String> createPathElements(ExternalAnalysisSessionInfo session,
			ExternalStorageProjectMappingId externalStorageProjectMappingId) {
		// Only sessions with a target storage have a prefix to upload under; others are rejected
		// here instead of producing a path without a storage root.
		if (session.getTargetStorage().isEmpty()) {
			throw new IllegalArgumentException(
					"Session '%s' does not target external storage.".formatted(session.getSessionId()));
		}

		List<String> pathElements = new ArrayList<>();
		pathElements.add(session.getTargetStorage().get().uploadPathPrefix());
		pathElements.add(externalStorageProjectMappingId.toString());
		pathElements.add("__metadata__");
		// One metadata file per session, so two sessions with the same id in the same project
		// mapping would write to the same path.
		pathElements.add(session.getSessionId() + ".json");

		return pathElements;
	}

	@Override
	public InputStream getDataStream() {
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
}
