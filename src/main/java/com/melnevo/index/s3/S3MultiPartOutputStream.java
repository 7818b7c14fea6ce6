/*
 * Streams bytes to an S3 object as a multipart upload. init starts the upload and keeps its upload
 * id, each write(byte[], int, int) call sends its range as the next numbered part and records the
 * returned ETag, and close either completes the upload with the recorded parts or aborts it. Every
 * request blocks on the async client with join, so parts go up one at a time in call order.
 * write(int) is rejected, so callers must hand over whole ranges, for example through a buffering
 * stream.
 */
package com.melnevo.index.s3;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;

import org.jspecify.annotations.NonNull;

import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;
import software.amazon.awssdk.services.s3.model.UploadPartResponse;

class S3MultiPartOutputStream extends OutputStream {

    /**
     * Every upload is started with this content type, set in createInitiateRequest.
     */
    private static final String CONTENT_TYPE = "application/zip";

    private final String uploadId;

    /**
     * Parts in upload order; close sends this list so S3 can assemble the object from part numbers
     * and ETags.
     */
    private final List<CompletedPart> completedParts = new ArrayList<>();

    private final S3AsyncClient s3;

    private final String bucket;

    private final String key;

    /**
     * The number of the next part to upload.
     */
    private int currentPart = 1;

    /**
     * Whether the most recent part upload failed without a successful retry.
     */
    private boolean partFailed;

    private S3MultiPartOutputStream(
            S3AsyncClient s3,
            String bucket,
            String key,
            CreateMultipartUploadResponse initiateMultipartUploadResult
    ) {
        this.s3 = s3;
        this.bucket = bucket;
        this.key = key;

        // The upload id ties all later part, complete and abort requests to this one upload.
        uploadId = initiateMultipartUploadResult.uploadId();
    }

    /**
     * Executes the multi-part upload initiation step with the server and returns the initialized {@link
     * S3MultiPartOutputStream}.
     */
    public static OutputStream init(S3AsyncClient client, String bucket, String key) {
        // join blocks until S3 returns the upload id; a failure reaches the caller of init as an
        // unchecked CompletionException.
        CreateMultipartUploadResponse response = client.createMultipartUpload(createInitiateRequest(bucket, key))
                .join();
        return new S3MultiPartOutputStream(client, bucket, key, response);
    }

    @Override
    public void write(int b) {
        // only buffered writes of whole byte ranges are expected
        throw new UnsupportedOperationException("Expecting BufferedOutputStream to only call write(byte[], int, int)");
    }

    @Override
    public void write(byte @NonNull [] data, int offset, int length) throws IOException {
        try {
            // Each call becomes one part: the first call uploads part 1 and leaves currentPart at
            // 2. A successful write also clears a failure flag left by an earlier one.
            UploadPartResponse result = uploadPart(bucket, key, uploadId, currentPart, data, offset, length);
            completedParts.add(CompletedPart.builder().partNumber(currentPart).eTag(result.eTag()).build());
            currentPart++;
            partFailed = false;
        } catch (S3Exception e) {
            partFailed = true;
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        // After a failed part, close aborts instead of completing with the parts uploaded so far.
        if (partFailed) {
            abortUpload();
            throw new IOException("Multi-part upload aborted because a part upload failed.");
        }
        try {
            CompleteMultipartUploadRequest request = CompleteMultipartUploadRequest.builder().bucket(bucket)
                    .key(key)
                    .uploadId(uploadId)
                    .multipartUpload(b -> b.parts(completedParts))
                    .build();

            s3.completeMultipartUpload(request).join();
        } catch (CompletionException e) {
            abortUpload();
            throw new IOException(e.getCause());
        } catch (Exception e) {
            abortUpload();
            throw new IOException(e);
        }
    }

    private void abortUpload() {
        try {
            s3.abortMultipartUpload(AbortMultipartUploadRequest.builder().bucket(bucket)
                    .key(key)
                    .uploadId(uploadId)
                    .build()).join();
        } catch (Exception e) {
            // best effort; the original failure is reported to the caller
        }
    }

    /**
     * Uploads the given data as a new part for the multi-part upload.
     */
    private UploadPartResponse uploadPart(
            String bucket, String key, String uploadId, int partNumber, byte[] data, int offset, long length
    )
            throws S3Exception {
        UploadPartRequest request = UploadPartRequest.builder()
                .bucket(bucket)
                .key(key)
                .uploadId(uploadId)
                .partNumber(partNumber)
                .contentLength(length)
                .build();

        try {
            // fromByteBufferUnsafe wraps the caller's array without copying it; join waits for the
            // part to be sent before write returns and the caller reuses the array. The int cast
            // loses nothing because length comes from write's int argument.
            return s3.uploadPart(request, AsyncRequestBody.fromByteBufferUnsafe(
                            ByteBuffer.wrap(data, offset, (int) length)))
                    .join();
        } catch (CompletionException e) {
            Throwable cause = e.getCause();

            // SDK failures are wrapped together with the bucket for context; any other cause gets
            // a generic message.
            if (cause instanceof SdkException sdkException) {
                throw new S3Exception(sdkException, bucket);
            }

            throw new S3Exception("Multi-part upload failed.", cause);
        } catch (SdkException e) {
            throw new S3Exception(e, bucket);
        }
    }

    /**
     * Creates the Amazon S3 request that will initiate a new multi-part upload.
     */
    private static CreateMultipartUploadRequest createInitiateRequest(String bucket, String key) {
        return CreateMultipartUploadRequest.builder().bucket(bucket)
                .key(key)
                .contentType(CONTENT_TYPE)
                .build();
    }
}
