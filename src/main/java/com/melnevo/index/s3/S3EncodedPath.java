package com.melnevo.index.s3;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * A path in the form Melnevo uses (e.g. the full path of an artifact store item or a backup path, maybe starting
 * with a slash), converted to the key of the object in an S3 bucket. S3 keys never start with the slash that
 * separates bucket and key, so one leading slash is dropped; every other character is kept, so keys listed from a
 * bucket map to themselves.
 *
 * @param s3Key the key of the object in the bucket
 */
public record S3EncodedPath(String s3Key) {

	/** Converts the given Melnevo path. */
	public static S3EncodedPath fromMelnevoPath(String melnevoPath) {
		return new S3EncodedPath(StringUtils.stripPrefix(melnevoPath, "/"));
	}

	/** Returns the key of the object in the bucket. */
	public String getS3Key() {
		return s3Key;
	}
}
