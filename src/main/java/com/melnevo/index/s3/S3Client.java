package com.melnevo.index.s3;

import com.google.common.collect.Lists;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.repository.artifact_store.ArtifactStoreItemData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Stream;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.core.async.AsyncResponseTransformer;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.DeleteObjectsResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.S3Error;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.transfer.s3.S3TransferManager;
import software.amazon.awssdk.transfer.s3.model.CompletedDirectoryDownload;
import software.amazon.awssdk.transfer.s3.model.DirectoryDownload;
import software.amazon.awssdk.transfer.s3.model.DownloadDirectoryRequest;
import software.amazon.awssdk.transfer.s3.model.UploadFileRequest;

/**
 * Implementation of {@link IS3Client} based on the asynchronous (CompletableFuture-based) S3 client.
 */
class S3Client implements IS3Client {

	/** Maximum number of keys returned per S3 {@code ListObjects(V2)} page. */
	private static final int MAX_KEYS_PER_BATCH = 1000;
	/**
	 * Sets the number of chunks to split up the key list for getAllObjectSummariesOptimizedByKnownPaths into, which
	 * should be downloaded in parallel
	 */
	private static final int CHUNK_COUNT = MelnevoSystemProperties.S3_THREAD_POOL_SIZE.getValue().orElse(40);
	/**
	 * The maximum number of file uploads in flight at once when uploading a directory.
	 */
	private static final int MAX_CONCURRENT_UPLOADS = CHUNK_COUNT;
	/** Default maximum time in seconds to wait for a blocking S3 request before it is aborted. */
	private static final int DEFAULT_REQUEST_TIMEOUT_SECONDS = 60;

	/**
	 * Maximum time in seconds to wait for a single blocking S3 request before aborting it, so a stalled request
	 * cannot hang its worker thread indefinitely. Configurable via the
	 * {@link MelnevoSystemProperties#S3_REQUEST_TIMEOUT_SECONDS} system property.
	 */
	private static final int REQUEST_TIMEOUT_SECONDS = MelnevoSystemProperties.S3_REQUEST_TIMEOUT_SECONDS.getValue()
			.orElse(DEFAULT_REQUEST_TIMEOUT_SECONDS);

	private final S3AsyncClient s3Client;
	private final @Nullable AwsCredentialsProvider credentialsProvider;

	public S3Client(S3AsyncClient s3Client, @Nullable AwsCredentialsProvider credentialsProvider) {
		this.s3Client = s3Client;
		this.credentialsProvider = credentialsProvider;
	}

	@Override
	public InputStream getObjectContent(String bucket, String fullPath) throws S3Exception {
		String key = S3EncodedPath.fromMelnevoPath(fullPath).getS3Key();
		// This uses the unbounded wait because the response is a stream that the caller goes on
		// reading after this call returns. The REQUEST_TIMEOUT_SECONDS limit would not fit here.
		return joinAndUnwrapUnbounded(
				s3Client.getObject(b -> b.bucket(bucket).key(key), AsyncResponseTransformer.toBlockingInputStream()),
				bucket);
	}

	@Override
	public void writeObjectToFile(String bucket, String fullPath, File file) throws S3Exception {
		String key = S3EncodedPath.fromMelnevoPath(fullPath).getS3Key();
		joinAndUnwrapUnbounded(
				s3Client.getObject(b -> b.bucket(bucket).key(key), AsyncResponseTransformer.toFile(file.toPath())),
				bucket);
	}

	@Override
	public Instant getLastModified(String bucket, String fullPath) throws S3Exception {
		String key = S3EncodedPath.fromMelnevoPath(fullPath).getS3Key();
		return joinAndUnwrap(s3Client.headObject(b -> b.bucket(bucket).key(key)), bucket).lastModified();
	}

	@Override
	public long getContentLength(String bucket, String fullPath) throws S3Exception {
		String key = S3EncodedPath.fromMelnevoPath(fullPath).getS3Key();
		return joinAndUnwrap(s3Client.headObject(b -> b.bucket(bucket).key(key)), bucket).contentLength();
	}

	@Override
	public void putObject(String bucket, String targetPath, InputStream dataStream, String contentType,
			long contentLength) throws S3Exception {
		String key = S3EncodedPath.fromMelnevoPath(targetPath).getS3Key();
		try {
			// the full stream is read, and the content length is taken from the read data
			byte[] data = dataStream.readAllBytes();
			joinAndUnwrapUnbounded(s3Client.putObject(
									   b -> b.bucket(bucket).key(key).contentType(contentType).contentLength((long) data.length),
									   AsyncRequestBody.fromBytesUnsafe(data)),
					bucket);
		} catch (IOException e) {
			throw new S3Exception("S3 request failed.", e);
		}
	}

	@Override
	public void putObject(String bucket, String targetPath, String content) throws S3Exception {
		String key = S3EncodedPath.fromMelnevoPath(targetPath).getS3Key();
		joinAndUnwrapUnbounded(s3Client.putObject(b -> b.bucket(bucket).key(key), AsyncRequestBody.fromString(content)),
				bucket);
	}

	@Override
	public void deleteObject(String bucket, String fullPath) throws S3Exception {
		String key = S3EncodedPath.fromMelnevoPath(fullPath).getS3Key();
		joinAndUnwrap(s3Client.deleteObject(b -> b.bucket(bucket).key(key)), bucket);
	}

	@Override
	public List<S3ObjectSummary> getAllObjectSummaries(String bucket, String pathPrefix) throws S3Exception {
		ListObjectsV2Request.Builder request = ListObjectsV2Request.builder().bucket(bucket)
				.prefix(S3EncodedPath.fromMelnevoPath(pathPrefix.trim()).getS3Key())
				.maxKeys(MAX_KEYS_PER_BATCH);
		ListObjectsV2Response response = joinAndUnwrap(s3Client.listObjectsV2(request.build()), bucket);
		List<S3Object> summaries = new ArrayList<>(response.contents());
		// The same builder is reused, so each request carries the previous page's continuation
		// token.
		while (response.isTruncated()) {
			// we have to load objects in batches because we can load at most
			// MAX_KEYS_PER_BATCH at a time
			response = joinAndUnwrap(
					s3Client.listObjectsV2(request.continuationToken(response.nextContinuationToken()).build()), bucket);
			summaries.addAll(response.contents());
		}
		return CollectionUtils.map(summaries, S3ObjectSummary::createFromAwsObject);
	}

	@Override
	public List<S3ObjectSummary> getAllObjectSummariesOptimizedByKnownPaths(String bucket, String pathPrefix,
			Collection<ArtifactStoreItemData> knownData) throws S3Exception {
		// Split up the list of all keys into chunks of the same size
		List<List<String>> keyChunks =
				Lists.partition(
						knownData.stream().map(ArtifactStoreItemData::getFullPath).map(S3EncodedPath::fromMelnevoPath)
								.map(S3EncodedPath::getS3Key).sorted().toList(),
						Math.max(knownData.size() / CHUNK_COUNT, MAX_KEYS_PER_BATCH));

		// create a list of start/end key pairs for each chunk to specify for the requests
		List<Pair<@Nullable String, @Nullable String>> chunkStartEndKeyPairs =
				createStartAndEndKeyPairsForEachChunk(keyChunks);

		// List all chunks in parallel: each chunk pages its own key range asynchronously
		// (continuation token after startAfter).
		String prefix = S3EncodedPath.fromMelnevoPath(pathPrefix).getS3Key();
		// All chunk listings are started before any is awaited, so they run concurrently. Within
		// each chunk, pages stay sequential because each page needs the previous continuation
		// token.
		List<CompletableFuture<List<S3ObjectSummary>>> futures =
				chunkStartEndKeyPairs.stream().map(pair -> listChunkAsync(bucket, prefix, pair)).toList();
		return collectObjectSummaries(futures, bucket);
	}

	/**
	 * Asynchronously lists the objects of one chunk, i.e. the keys after the chunk's start key, paging on until the
	 * chunk's end key (if given) is reached.
	 */
	private CompletableFuture<List<S3ObjectSummary>> listChunkAsync(String bucket, String prefix,
			Pair<@Nullable String, @Nullable String> startEndKeyPair) {
		ListObjectsV2Request.Builder request = ListObjectsV2Request.builder().bucket(bucket).prefix(prefix.trim())
				.startAfter(startEndKeyPair.getFirst()).maxKeys(MAX_KEYS_PER_BATCH);
		// The chunk's future completes only after all of its pages are fetched. The accumulator
		// list is touched only inside this chain, one page at a time.
		return s3Client.listObjectsV2(request.build()).thenCompose(firstResponse -> {
			List<S3Object> summaries = new ArrayList<>(firstResponse.contents());
			return paginateChunk(request, firstResponse, summaries, startEndKeyPair.getSecond())
					.thenApply(ignored -> CollectionUtils.map(summaries, S3ObjectSummary::createFromAwsObject));
		});
	}

	/**
	 * Sequentially appends the following pages of a chunked listing (within one chunk pages depend on each other's
	 * continuation token, hence sequential), but skips pages that cannot end up within the chunk's key range anyway,
	 * i.e. that start at or after the chunk's end key.
	 */
	private CompletableFuture<Void> paginateChunk(ListObjectsV2Request.Builder request, ListObjectsV2Response response,
			List<S3Object> accumulator, @Nullable String endKey) {
		// A page is skipped once the last accumulated key has reached the end key, because any
		// further page would lie entirely at or after it. Keys past the end key that were already
		// fetched stay in the list; the overlap with the next chunk is removed later by the
		// distinct() in collectObjectSummaries.
		boolean pageOutsideChunkFollowing =
				endKey != null && !accumulator.isEmpty() && accumulator.getLast().key().compareTo(endKey) >= 0;
		if (response.isTruncated() && !pageOutsideChunkFollowing) {
			return s3Client.listObjectsV2(request.continuationToken(response.nextContinuationToken()).build())
					.thenCompose(nextResponse -> {
						accumulator.addAll(nextResponse.contents());
						return paginateChunk(request, nextResponse, accumulator, endKey);
					});
		}
		return CompletableFuture.completedFuture(null);
	}

	/** Create a list consisting of pairs of start and end key for each chunk. */
	private static List<Pair<@Nullable String, @Nullable String>> createStartAndEndKeyPairsForEachChunk(
			List<List<String>> keyChunks) {
		if (keyChunks.isEmpty()) {
			return Collections.singletonList(new Pair<>(null, null));
		}
		List<Pair<@Nullable String, @Nullable String>> chunkStartEndKeyPairs = new ArrayList<>();
		// The first range has no start key, so it lists from the beginning of the prefix up to the
		// first known key and also picks up unknown objects sorted before it. The last range has
		// no end key, so it pages through to the end of the prefix. For chunks starting at keys a,
		// m and t the ranges are (null,a), (a,m), (m,t) and (t,null).
		chunkStartEndKeyPairs.add(new Pair<>(null, keyChunks.getFirst().getFirst()));
		for (int i = 0; i < keyChunks.size() - 1; i++) {
			// startAfter is exclusive, so a chunk's own first key is not returned by its range. It
			// is returned by the previous range, which pages up to and including that key.
			chunkStartEndKeyPairs.add(new Pair<>(keyChunks.get(i).getFirst(), keyChunks.get(i + 1).getFirst()));
		}
		chunkStartEndKeyPairs.add(new Pair<>(keyChunks.getLast().getFirst(), null));
		return chunkStartEndKeyPairs;
	}

	private static List<S3ObjectSummary> collectObjectSummaries(
			List<CompletableFuture<List<S3ObjectSummary>>> futures, String bucket) throws S3Exception {
		List<S3ObjectSummary> allObjectSummaries = new ArrayList<>();
		for (CompletableFuture<List<S3ObjectSummary>> future : futures) {
			allObjectSummaries.addAll(joinAndUnwrap(future, bucket));
		}
		// Neighbouring ranges may return the same objects, because a page can run past its end
		// key. Sorting by key followed by distinct() yields each object once, in key order,
		// provided S3ObjectSummary equality covers objects with equal keys.
		return allObjectSummaries.stream().sorted(Comparator.comparing(S3ObjectSummary::key)).distinct().toList();
	}

	@Override
	public void validateCredentials() throws S3Exception {
		try {
			// Credentials are resolved once only to find out whether they can be obtained. The
			// result is discarded.
			if (credentialsProvider != null) {
				credentialsProvider.resolveCredentials();
			}
			// Without a credentials provider there is nothing to validate here
		} catch (IllegalStateException | SdkException e) {
			throw new S3Exception(String.format("Failed to validate S3 credentials: %s", e.getMessage()), e);
		}
	}

	@Override
	public List<S3ObjectSummary> listObjects(String bucket, String pathPrefix) throws S3Exception {
		// This returns only the first page, so at most the S3 per-page maximum of objects.
		// getAllObjectSummaries pages through everything.
		return CollectionUtils.map(joinAndUnwrap(s3Client.listObjectsV2(b -> b.bucket(bucket)
														 .prefix(S3EncodedPath.fromMelnevoPath(pathPrefix).getS3Key())), bucket)
										   .contents(), S3ObjectSummary::createFromAwsObject);
	}

	@Override
	public boolean hasAnyObject(String bucket, String pathPrefix) throws S3Exception {
		// One key is enough to tell whether the prefix has any object, which keeps the response
		// small.
		return !joinAndUnwrap(
				s3Client.listObjectsV2(
						b -> b.bucket(bucket).prefix(S3EncodedPath.fromMelnevoPath(pathPrefix).getS3Key())
								.maxKeys(1)), bucket)
						.contents().isEmpty();
	}

	@Override
	public void validateRead(String bucket, String pathPrefix) throws S3Exception {
		// The response is discarded. A successful listing only shows that read access works.
		joinAndUnwrap(
				s3Client.listObjectsV2(
						b -> b.bucket(bucket).prefix(S3EncodedPath.fromMelnevoPath(pathPrefix).getS3Key())
								.maxKeys(1)), bucket);
	}

	@Override
	public OutputStream initiateMultipartUpload(String bucket, String fullPath) throws S3Exception {
		try {
			return S3MultiPartOutputStream.init(s3Client, bucket, S3EncodedPath.fromMelnevoPath(fullPath).getS3Key());
		} catch (SdkException e) {
			throw new S3Exception(e, bucket);
		}
	}

	@Override
	public void deleteObjects(String bucket, Set<String> paths) throws S3Exception {
		List<ObjectIdentifier> objectsToDelete =
				paths.stream().map(S3EncodedPath::fromMelnevoPath).map(S3EncodedPath::getS3Key)
						.map(key -> ObjectIdentifier.builder().key(key).build()).toList();
		for (List<ObjectIdentifier> batch : Lists.partition(objectsToDelete, MAX_KEYS_PER_BATCH)) {
			DeleteObjectsResponse response = joinAndUnwrap(
					s3Client.deleteObjects(b -> b.bucket(bucket).delete(d -> d.objects(batch))), bucket);
			// S3 can report failures for single keys while the request as a whole succeeds. The
			// batch size is MAX_KEYS_PER_BATCH to match S3's limit of 1000 keys per DeleteObjects
			// call.
			if (response.hasErrors() && !response.errors().isEmpty()) {
				S3Error error = response.errors().getFirst();
				throw new S3Exception(
						"Failed to delete %d object(s) from bucket '%s', first '%s': %s %s".formatted(response.errors().size(), bucket,
								error.key(), error.code(), error.message()));
			}
		}
	}

	@Override
	public void createBucket(String bucket) throws S3Exception {
		try {
			joinAndUnwrap(s3Client.headBucket(b -> b.bucket(bucket)), bucket);
		} catch (S3Exception e) {
			// Only a missing bucket leads to creation. Any other failure, such as access denied or
			// a timeout, is rethrown.
			if (e.getCause() instanceof NoSuchBucketException) {
				createBucketUnchecked(bucket);
			} else {
				throw e;
			}
		}
	}

	private void createBucketUnchecked(String bucket) throws S3Exception {
		joinAndUnwrap(s3Client.createBucket(b -> b.bucket(bucket)), bucket);
	}

	@Override
	public void downloadDirectory(String bucket, String keyPrefix, Path localDirectory) throws S3Exception {
		String prefix = S3EncodedPath.fromMelnevoPath(keyPrefix).getS3Key();
		try (S3TransferManager transferManager = S3TransferManager.builder().s3Client(s3Client).build()) {
			DownloadDirectoryRequest downloadDirectoryRequest = DownloadDirectoryRequest.builder()
					.bucket(bucket)
					.listObjectsV2RequestTransformer(l -> l.prefix(prefix))
					.destination(localDirectory)
					.filter(s3Object -> {
						String relativePath = relativePathInDirectory(keyPrefix, s3Object.key());
						// Files that already exist locally are not downloaded again, so an
						// interrupted download can resume. A partially written file also counts as
						// existing.
						return !localDirectory.resolve(relativePath).toFile().exists();
					})
					.build();
			DirectoryDownload download = transferManager.downloadDirectory(downloadDirectoryRequest);
			// join() throws an unchecked CompletionException if the transfer fails as a whole.
			// Failures of individual files are reported in failedTransfers instead.
			CompletedDirectoryDownload result = download.completionFuture().join();
			if (!result.failedTransfers().isEmpty()) {
				throw new S3Exception("Failed to download " + result.failedTransfers().size() + " files from S3",
						result.failedTransfers().getFirst().exception());
			}
		}
	}

	@VisibleForTesting
	static String relativePathInDirectory(String keyPrefix, String s3Key) {
		String encodedPrefix = S3EncodedPath.fromMelnevoPath(keyPrefix).getS3Key();
		// A trailing slash is added first, so "a/b" strips "a/b/" from keys and the relative path
		// has no leading slash.
		return StringUtils.stripPrefix(s3Key, StringUtils.ensureEndsWith(encodedPrefix, "/"));
	}

	@Override
	public DirectoryUploadResult uploadDirectory(String bucket, String keyPrefix, Path localDirectory)
			throws S3Exception {
		String prefixWithSlash = StringUtils.ensureEndsWith(S3EncodedPath.fromMelnevoPath(keyPrefix).getS3Key(), "/");

		// Collect the relative paths of the objects already present under the prefix.
		Set<String> preexistingRelativePaths = new HashSet<>();
		for (S3ObjectSummary summary : getAllObjectSummaries(bucket, keyPrefix)) {
			// The prefix is compared with a trailing slash, to match how relative paths are built
			// for the upload keys.
			preexistingRelativePaths.add(StringUtils.stripPrefix(summary.key(), prefixWithSlash));
		}

		// Upload every local file that S3 does not already hold, in parallel. Relative paths of all local files are
		// tracked for the returned result.
		Set<String> localRelativePaths = new HashSet<>();
		List<Path> filesToUpload = new ArrayList<>();
		for (Path file : walkRegularFiles(localDirectory)) {
			// Separators are normalized so that local relative paths can be compared with S3 keys,
			// which use '/'.
			String relativePath = FileSystemUtils.normalizeSeparators(localDirectory.relativize(file));
			localRelativePaths.add(relativePath);
			if (!preexistingRelativePaths.contains(relativePath)) {
				filesToUpload.add(file);
			}
		}
		if (!filesToUpload.isEmpty()) {
			uploadFiles(bucket, prefixWithSlash, localDirectory, filesToUpload);
		}

		// The result holds both the objects that were already present and all local files,
		// including those skipped because they already existed.
		return new DirectoryUploadResult(preexistingRelativePaths, localRelativePaths);
	}

	private static List<Path> walkRegularFiles(Path localDirectory) throws S3Exception {
		try (Stream<Path> stream = Files.walk(localDirectory)) {
			return stream.filter(Files::isRegularFile).toList();
		} catch (IOException e) {
			throw new S3Exception("Failed to walk local directory " + localDirectory, e);
		}
	}

	/**
	 * Uploads the given files in parallel, but at most {@link #MAX_CONCURRENT_UPLOADS} at a time.
	 */
	private void uploadFiles(String bucket, String prefixWithSlash, Path localDirectory, List<Path> filesToUpload) throws S3Exception {
		try (S3TransferManager transferManager = S3TransferManager.builder().s3Client(s3Client).build()) {
			uploadWithBoundedConcurrency(filesToUpload, file -> {
				String key = prefixWithSlash + FileSystemUtils.normalizeSeparators(localDirectory.relativize(file));
				UploadFileRequest request = UploadFileRequest.builder()
						.putObjectRequest(b -> b.bucket(bucket).key(key))
						.source(file)
						.build();
				return transferManager.uploadFile(request).completionFuture();
			}, MAX_CONCURRENT_UPLOADS, bucket);
		}
	}

	/**
	 * Starts the upload for each given item via {@code startUpload} and waits for all of them, with at most
	 * {@code maxConcurrentUploads} uploads in flight at a time, failing the whole call if any upload fails.
	 */
	@VisibleForTesting
	static void uploadWithBoundedConcurrency(List<Path> files, Function<Path, CompletableFuture<?>> startUpload,
											int maxConcurrentUploads, String bucket) throws S3Exception {
		// A permit is taken before each upload starts and given back when that upload completes,
		// so at most maxConcurrentUploads uploads are in flight. The loop blocks on acquire()
		// until one finishes.
		Semaphore permits = new Semaphore(maxConcurrentUploads);
		List<CompletableFuture<?>> startedUploads = new ArrayList<>(files.size());
		try {
			for (Path file : files) {
				permits.acquire();
				startedUploads.add(startUploadReleasingPermit(startUpload, file, permits));
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored so callers further up can still see that the thread
			// was interrupted.
			Thread.currentThread().interrupt();
			throw new S3Exception("Upload to bucket '" + bucket + "' was interrupted", e);
		}
		// Uploads are awaited in start order, and the first failure is thrown. Uploads already
		// started still run, but their results are not awaited.
		for (CompletableFuture<?> upload : startedUploads) {
			joinAndUnwrapUnbounded(upload, bucket);
		}
	}

	private static CompletableFuture<?> startUploadReleasingPermit(Function<Path, CompletableFuture<?>> startUpload,
			Path file, Semaphore permits) {
		try {
			// whenComplete releases the permit on both success and failure, so a failed upload
			// cannot use up permits and stall the loop.
			return startUpload.apply(file).whenComplete((result, error) -> permits.release());
		} catch (RuntimeException e) {
			// If startUpload throws before returning a future, whenComplete is never attached, so
			// the permit is released here instead.
			permits.release();
			throw e;
		}
	}

	void close() {
		s3Client.close();
	}

	/**
	 * Waits for {@code future} but only up to {@link #REQUEST_TIMEOUT_SECONDS} seconds, then cancels it. Intended for
	 * non-streaming requests, where waiting indefinitely could hang the worker thread if S3 stalls.
	 */
	private static <T> T joinAndUnwrap(CompletableFuture<T> future, String bucket) throws S3Exception {
		try {
			return future.get(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			// cancel(true) is called so a request that has timed out is not left running after the
			// caller has given up on it.
			future.cancel(true);
			throw new S3Exception("S3 request to bucket '" + bucket + "' timed out after " + REQUEST_TIMEOUT_SECONDS + " seconds", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new S3Exception("S3 request to bucket '" + bucket + "' was interrupted", e);
		} catch (ExecutionException e) {
			// The cause is unwrapped so callers get the SDK exception itself. createBucket depends
			// on this to recognise a NoSuchBucketException.
			throw new S3Exception("S3 request to bucket '" + bucket + "' failed unexpectedly", e.getCause());
		}
	}

	/** Like {@link #joinAndUnwrap}, but waits indefinitely; for requests that may take long, such as streaming requests and uploads. */
	private static <T> T joinAndUnwrapUnbounded(CompletableFuture<T> future, String bucket) throws S3Exception {
		try {
			return future.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new S3Exception("S3 request to bucket '" + bucket + "' was interrupted", e);
		} catch (ExecutionException e) {
			throw new S3Exception("S3 request to bucket '" + bucket + "' failed unexpectedly", e.getCause());
		}
	}

}
