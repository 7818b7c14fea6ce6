package com.melnevo.index.external.input;

import com.melnevo.index.utils.StreamUtils;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Wrapper around the external analysis results (the session data converted to a zip archive) that should be sent to an
 * artifact store.
 */
public class OutgoingExternalAnalysisArchive implements IOutgoingExternalAnalysisArchive {

	private final String targetPath;
	private final byte[] content;
	private final long dataSize;

	public OutgoingExternalAnalysisArchive(ExternalAnalysisSessionInfo session, ProjectConfiguration projectConfiguration,
										   ExternalStorageBackend targetStorage,
										   Collection<ExternalAnalysisImportInfoReport> reports) throws IOException {
		this.targetPath = buildTargetPath(session, projectConfiguration, targetStorage);
		try (ByteArrayOutputStream contentStream = new ByteArrayOutputStream()) {
			// The byte counter measures what writeArchive emits, so dataSize equals content.length
			// and getDataSize matches the stream returned below.
			dataSize = StreamUtils.writeWithByteCounter(contentStream, stream -> writeArchive(reports, stream));
			content = contentStream.toByteArray();
		}
	}

	@Override
	public InputStream getDataStream() {
		// A fresh stream over the same bytes on every call, so the archive can be read again when
		// an upload is retried.
		return new ByteArrayInputStream(content);
	}

	@Override
	public long getDataSize() {
		return dataSize;
	}


	/**
	 * Returns the target path of the archive, built with or without the revision depending on the storage backend.
	 */
	@Override
	public String getTargetPath() {
		return targetPath;
	}

	/**
	 * Builds the target path (logical dir) to where the external results should be uploaded
	 */
	private static String buildTargetPath(ExternalAnalysisSessionInfo session, ProjectConfiguration projectConfiguration,
										  ExternalStorageBackend targetStorage) {
		// The backend flag decides the layout: revision-based paths omit branch and timestamp, the
		// other layout omits the revision.
		String path = targetStorage.useRevisionBasedBackend() ? buildRevisionBasedTargetPath(session, projectConfiguration,
				targetStorage) : buildTimestampAndBranchBasedTargetPath(session, projectConfiguration, targetStorage);
		// A blank upload prefix would make the joined path start with "/", which is removed so the
		// path never has a leading slash.
		return StringUtils.stripPrefix(path, "/");
	}

	/**
	 * @return dir path in which the session should be stored (branch and timestamp used)
	 */
	private static String buildTimestampAndBranchBasedTargetPath(ExternalAnalysisSessionInfo session,
																 ProjectConfiguration projectConfiguration,
																 ExternalStorageBackend targetStorage) {
		// Example: prefix "/up/", mapping id 7, branch "main", timestamp 100, partition "p",
		// session "s" gives
		// "up/7/__branches__/main/__timestamps__/100/__partitions__/p/__reports__/s.zip".
		return String.join("/", StringUtils.strip(targetStorage.uploadPathPrefix(), "/"),
				projectConfiguration.getExternalStorageProjectMappingId().toString(), "__branches__",
				session.getCommit().getBranchName(), "__timestamps__", Long.toString(session.getCommit().getTimestamp()),
				"__partitions__", session.getPartition(), "__reports__", session.getSessionId() + ".zip");
	}

	/**
	 * @return dir path in which the session should be stored (only the revision is used)
	 */
	private static String buildRevisionBasedTargetPath(ExternalAnalysisSessionInfo session,
													   ProjectConfiguration projectConfiguration,
													   ExternalStorageBackend targetStorage) {
		return String.join("/", StringUtils.strip(targetStorage.uploadPathPrefix(), "/"),
				projectConfiguration.getExternalStorageProjectMappingId().toString(), "__revisions__",
				session.getRevision(), "__partitions__", session.getPartition(), "__reports__",
				session.getSessionId() + ".zip");
	}

	/**
	 * Writes the given raw reports as a zip archive to the given stream.
	 */
	private static void writeArchive(Collection<ExternalAnalysisImportInfoReport> reports, OutputStream stream)
			throws IOException {
		try (ZipArchiveOutputStream archive = new ZipArchiveOutputStream(stream)) {
			for (ExternalAnalysisImportInfoReport report : reports) {
				// Splits at the last dot so only the file ending stays after the hash, e.g.
				// "a/b.xml" becomes "a/b_<hash>.xml".
				Pair<String, String> pathSplitByFileEnding = StringUtils.splitAtLast(report.getReportUniformPath(), '.');
				// Appending the content hash keeps entries with the same uniform path but
				// different data from colliding in one zip; identical data still yields the same
				// name.
				long hash = XXHashUtils.xxhash64(report.getData());
				String uniqueReportUniformPath = pathSplitByFileEnding.getFirst() + "_" + hash + "." +
						pathSplitByFileEnding.getSecond();
				// Entries are grouped into one directory per report format.
				ZipFileUtils.writeZipEntry(archive, String.join("/", report.getReportFormat(), uniqueReportUniformPath),
						report.getData());
			}
		}
	}

}
