/*
 * Stores a backup in S3, either as one object at bucket and key or as many objects under the key
 * used as a directory prefix ("key/"). The single-object path streams writes into a multipart
 * upload through a large buffer. It reads the backup back by downloading the object into a
 * temporary file for the read-caching base class. The multi-file path lists, uploads, downloads
 * and prunes objects below that prefix, reusing one client for all children made by resolveChild.
 * Each S3Exception from the client is rethrown wrapped in an IOException.
 */
package com.melnevo.index.backup.s3;

import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.index.backup.BackupFileInfo;
import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.IMultiFileBackupTarget;
import com.melnevo.index.backup.ReadCachedBackupTargetBase;
import com.melnevo.index.s3.DirectoryUploadResult;
import com.melnevo.index.s3.IS3Client;
import com.melnevo.index.s3.IS3ClientFactory;
import com.melnevo.index.s3.S3Exception;
import com.melnevo.index.s3.S3UriParser;

import jakarta.enterprise.inject.spi.CDI;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Backup target that writes to S3 using multi-part uploads. For this target to work, the
 * {@link IS3ClientFactory} needs to be available via CDI.
 */
public class S3BackupTarget extends ReadCachedBackupTargetBase implements IMultiFileBackupTarget {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Write chunks of 15 MiB at a time. */
	private static final int CHUNK_SIZE = (int) ByteUnit.MEBIBYTES.toBytes(15);

	/**
	 * Client shared with every child target created by resolveChild, so children need no second
	 * CDI lookup.
	 */
	private final IS3Client s3;

	private final String bucket;

	/**
	 * Object key of a single-file backup; with "/" appended it is also the prefix for all
	 * multi-file content.
	 */
	private final String key;

	/**
	 * Parses the URI into bucket and key, then asks the CDI-provided factory for a client matching
	 * the parsed URI and the given accounts.
	 */
	public S3BackupTarget(URI outputUri, IExternalAccountProvider externalAccountProvider) throws StorageException {
		S3UriParser.ParsedUri parsedUri = S3UriParser.parseUri(outputUri);

		this.bucket = parsedUri.bucket();
		this.key = parsedUri.key();

		s3 = CDI.current().select(IS3ClientFactory.class).get().createForUri(externalAccountProvider, parsedUri);
	}

	/**
	 * Used by resolveChild to build children that share this client and bucket.
	 */
	S3BackupTarget(IS3Client s3, String bucket, String key) {
		this.s3 = s3;
		this.bucket = bucket;
		this.key = key;
	}

	@Override
	public String validate() {
		// Null reports no validation error, the same convention the option classes here use.
		return null;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		OutputStream s3MultiPartStream;
		try {
			s3MultiPartStream = s3.initiateMultipartUpload(bucket, key);
		} catch (S3Exception e) {
			throw new IOException(e);
		}

		// Writes collect in a CHUNK_SIZE buffer before reaching the multipart stream. Overriding
		// flush keeps flush calls from wrapping writers from pushing partial buffers to that
		// stream before close.
		return new FilterOutputStream(new BufferedOutputStream(s3MultiPartStream, CHUNK_SIZE)) {
			@Override
			public void flush() {
				// intentionally no-op; buffered data is only flushed on close
			}

			@Override
			public void close() throws IOException {
				// The buffer is flushed explicitly because this class's own flush does nothing;
				// the finally block still closes the buffered and multipart streams if that flush
				// throws.
				try {
					out.flush();
				} finally {
					super.close();
				}
			}
		};
	}

	@Override
	public void deleteBackupFile() throws IOException {
		try {
			s3.deleteObject(bucket, key);
		} catch (S3Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) throws IOException {
		// Retrieve all bucket object keys in the current key prefix
		String backupIdentifierPrefix = backupLocationInfo.getBackupIdentifierPrefix();
		String filenamePrefix = backupIdentifierPrefix.substring(
				backupIdentifierPrefix.lastIndexOf(bucket) + bucket.length() + 1
		);
		try {
			// Each listed object becomes a BackupInfo carrying its key and its last-modified time
			// in epoch millis, and only entries whose suffix matches this instance are kept.
			return s3.listObjects(bucket, filenamePrefix).stream()
					.map(summary -> new BackupInfo(summary.key(), summary.lastModified().toEpochMilli()))
					.filter(backupLocationInfo::hasSameSuffixAsCurrentMelnevoInstance).collect(Collectors.toList());
		} catch (S3Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public List<String> deleteBackupsInSameLocation(List<BackupInfo> backupInfos) throws IOException {
		try {
			// Identifiers go out in one delete call, with duplicates collapsed by the set; success
			// always returns an empty list, and failure surfaces as an IOException.
			s3.deleteObjects(bucket, backupInfos.stream().map(BackupInfo::getBackupIdentifier)
					.collect(Collectors.toSet()));
			return List.of();
		} catch (S3Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	protected void writeToTemporaryFile(File temporaryFile) throws IOException {
		try {
			// Ensure that no file already exists at the target location.
			Files.deleteIfExists(temporaryFile.toPath());
			s3.writeObjectToFile(bucket, key, temporaryFile);
		} catch (S3Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public IBackupTarget resolveChild(String relativePath) {
		// ensureEndsWith prevents a doubled slash: key "backups/snap" or "backups/snap/" with
		// "a.sst" both give "backups/snap/a.sst".
		return new S3BackupTarget(s3, bucket, StringUtils.ensureEndsWith(key, "/") + relativePath);
	}

	@Override
	public List<BackupFileInfo> listFiles() throws IOException {
		// The trailing slash keeps "backups/snap" from matching "backups/snap2/...", and stripping
		// the prefix turns "backups/snap/a/b.sst" into the relative path "a/b.sst".
		String prefix = StringUtils.ensureEndsWith(key, "/");
		try {
			return s3.getAllObjectSummaries(bucket, prefix).stream()
					.map(summary -> new BackupFileInfo(summary.key().substring(prefix.length()), summary.size()))
					.toList();
		} catch (S3Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public boolean hasAnyFile() throws IOException {
		try {
			// Checks for objects below the directory prefix, not for the single object at the key
			// itself.
			return s3.hasAnyObject(bucket, StringUtils.ensureEndsWith(key, "/"));
		} catch (S3Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public void deleteFilesNotIn(Set<String> relativePathsToKeep) throws IOException {
		// Listing and deletion are separate S3 calls; for listed {a, b, c} and keep {a, c}, only b
		// is deleted.
		Set<String> orphanedRelativePaths = listFiles().stream().map(BackupFileInfo::relativePath)
				.filter(relativePath -> !relativePathsToKeep.contains(relativePath)).collect(Collectors.toSet());
		deleteRelativePaths(orphanedRelativePaths);
	}

	private void deleteRelativePaths(Set<String> relativePaths) throws IOException {
		// An empty set skips both the log line and the S3 request.
		if (relativePaths.isEmpty()) {
			return;
		}
		String prefix = StringUtils.ensureEndsWith(key, "/");
		LOGGER.info("Deleting {} orphaned files from S3", relativePaths.size());
		try {
			// Adds the prefix back so relative paths become full object keys again.
			s3.deleteObjects(bucket,
					relativePaths.stream().map(relativePath -> prefix + relativePath).collect(Collectors.toSet()));
		} catch (S3Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public void syncFromTarget(Path localDirectory) throws IOException {
		try {
			// Downloads every object below the key into the local directory.
			s3.downloadDirectory(bucket, key, localDirectory);
		} catch (S3Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public void syncToTarget(Path localDirectory) throws IOException {
		DirectoryUploadResult uploadResult;
		try {
			uploadResult = s3.uploadDirectory(bucket, key, localDirectory);
		} catch (S3Exception e) {
			throw new IOException(e);
		}
		// Runs only after the upload succeeded; remote files with no local counterpart are removed
		// so the prefix mirrors the directory.
		deleteRelativePaths(uploadResult.relativePathsMissingLocally());
	}
}
