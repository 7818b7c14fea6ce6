package com.melnevo.index.s3;

import java.time.Instant;

import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * The metadata of an object in an S3 bucket.
 *
 * @param key          the key of the object
 * @param lastModified the time of the last modification
 * @param size         the size in bytes
 */
public record S3ObjectSummary(String key, Instant lastModified, long size) {

	/** Creates the summary of an object listed by the AWS SDK. */
	public static S3ObjectSummary createFromAwsObject(S3Object object) {
		return new S3ObjectSummary(object.key(), object.lastModified(), object.size());
	}
}
