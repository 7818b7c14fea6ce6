package com.melnevo.index.s3;

import java.util.Optional;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.UnsupportedSchemeException;
import org.solmerio.lib.commons.error.ExceptionUtils;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.exception.SdkException;

/**
 * Exceptions thrown when connecting to S3 or reading from/writing to it.
 */
public class S3Exception extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new exception with a default message.
	 */
	public S3Exception(String message) {
		super(message);
	}

	/**
	 * Creates a new exception with a default message and a closer specified error cause.
	 */
	public S3Exception(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates a new exception when connecting to the S3 bucket is not possible.
	 */
	S3Exception(SdkException cause, String bucket) {
		super("Connection to S3 bucket '" + bucket + "' failed: " + extractDetailedErrorMessage(cause), cause);
	}

	/** Returns whether the error was that the object was not found. */
	public boolean isNotFoundError() {
		// Prefer the structured status code; the message check covers causes that carry the 404
		// only in their text.
		if (getCause() instanceof AwsServiceException amazonS3Exception) {
			return amazonS3Exception.statusCode() == 404;
		}
		return getMessage().contains("Status Code: 404;");
	}

	/**
	 * Tries to present a somewhat helpful error message to the user based on the exception that he
	 * got.
	 */
	private static String extractDetailedErrorMessage(SdkException cause) {
		if (cause instanceof AwsServiceException amazonS3Exception) {
			return getDescriptionForAmazonS3Exception(amazonS3Exception);
		}
		// Only transport causes with a usable message are unwrapped; anything else falls through
		// to the generic text with the full stack trace.
		if (cause.getCause() instanceof ClientProtocolException) {
			Optional<String> message = ExceptionUtils.getFirstNonNullCauseMessage(cause.getCause());
			if (message.isPresent()) {
				return message.get();
			}
		} else if (cause.getCause() instanceof UnsupportedSchemeException unsupportedSchemeException) {
			return unsupportedSchemeException.getMessage();
		} else if (cause.getCause() instanceof SdkClientException sdkClientException) {
			return sdkClientException.getMessage();
		}
		return "Could not determine a useful message. Please provide the stacktrace to the Melnevo support team to improve the error messages in the future: "
			+ ExceptionUtils.getStacktraceAsString(cause);
	}

	private static String getDescriptionForAmazonS3Exception(AwsServiceException amazonS3Exception) {
		int statusCode = amazonS3Exception.statusCode();
		return switch (statusCode) {
			// The 403 and 404 texts end with "Details from S3:" but nothing is appended after them
			// here.
			case 403 ->
				"The user may not have access to the bucket or doesn't have sufficient permissions.\n Details from S3:";
			case 404 -> "Bucket does not exist.\n Details from S3:";
			default -> "Error code %s.".formatted(statusCode);
		};
	}
}
