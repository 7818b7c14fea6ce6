package com.melnevo.index.s3;

import com.melnevo.index.repository.artifact_store.ArtifactStoreItemData;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Interface for accessing S3-like storage.
 */
public interface IS3Client {

	/** Returns an input stream for the content of the given object. */
	InputStream getObjectContent(String bucket, String key) throws S3Exception;

	/** Streams the content of the given object into the given file. */
	void writeObjectToFile(String bucket, String key, File targetFile) throws S3Exception;

	/** Determines the date when the given object was last modified. */
	Instant getLastModified(String bucket, String key) throws S3Exception;

	/** Determines the content (file) length of the given object. */
	long getContentLength(String bucket, String key) throws S3Exception;

	/** Puts the given object to the given S3 bucket and key. */
	void putObject(String bucket, String key, InputStream inputStream, String contentType, long length)
			throws S3Exception;

	/** Puts the given object to the given S3 bucket and key. */
	void putObject(String bucket, String key, String content) throws S3Exception;

	/** Deletes the object at the given bucket and key. */
	void deleteObject(String bucket, String key) throws S3Exception;

	/** List all object summaries in an S3 bucket for the given key. */
	List<S3ObjectSummary> getAllObjectSummaries(String bucket, String key) throws S3Exception;

	/**
	 * List all object summaries in an S3 bucket for the given key - optimized with the provided items that are known to
	 * be in the S3 bucket.
	 */
	List<S3ObjectSummary> getAllObjectSummariesOptimizedByKnownPaths(String bucket, String key,
			Collection<ArtifactStoreItemData> knownItems) throws S3Exception;

	/** Validates that this client has valid S3 credentials and can thus be used for accessing objects. */
	void validateCredentials() throws S3Exception;

	/** List all objects located with the given prefix. */
	public List<S3ObjectSummary> listObjects(String bucket, String prefix) throws S3Exception;

	/** Returns whether any object is located with the given prefix. */
	boolean hasAnyObject(String bucket, String prefix) throws S3Exception;

	/** Validates credentials and read access to the given S3 bucket. */
	void validateRead(String bucket, String prefix) throws S3Exception;

	/** Returns an output stream that uploads to the given bucket and key as a multipart upload. */
	OutputStream initiateMultipartUpload(String bucket, String key) throws S3Exception;

	/** Deletes all objects with the given keys in the given bucket. */
	void deleteObjects(String bucket, Set<String> keys) throws S3Exception;

	/** Creates a bucket with the given name. */
	void createBucket(String bucket) throws S3Exception;

	/**
	 * Downloads all objects located under the given prefix into the given target directory.
	 */
	void downloadDirectory(String bucket, String prefix, Path targetDirectory) throws S3Exception;

	/**
	 * Uploads all files of the given directory to keys below the given prefix.
	 */
	DirectoryUploadResult uploadDirectory(String bucket, String prefix, Path sourceDirectory) throws S3Exception;
}
