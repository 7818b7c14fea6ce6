/*
 * Wraps S3 failures in a checked exception. The SdkException constructor builds a message naming
 * the bucket plus a detail chosen by extractDetailedErrorMessage, and the query methods classify
 * the failure from the cause or the message.
 */
package com.melnevo.index.s3;

import java.util.Optional;

import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.client5.http.UnsupportedSchemeException;
import org.solmerio.lib.commons.error.ExceptionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.exception.SdkException;

public class S3Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public S3Exception(String message) {
		super(message);
	}

	public S3Exception(String message, @Nullable Throwable cause) {
		super(message, cause);
	}

	/** Creates a nice error message for an {@link SdkException}. */
	S3Exception(SdkException cause, String bucket) {
		super("Connection to S3 bucket '" + bucket + "' failed: " + extractDetailedErrorMessage(cause), cause);
	}

	public boolean isNotFoundError() {
		if (getCause() instanceof AwsServiceException amazonS3Exception) {
			return amazonS3Exception.statusCode() == 404;
		}
		// A cause that is not an AwsServiceException, including a null cause, falls back to
		// matching the message text, so an exception built from a plain string containing "Status
		// Code: 404;" still counts as not found.
		return StringUtils.emptyIfNull(getMessage()).contains("Status Code: 404;");
	}

	public boolean isRateLimitedError() {
		// False whenever the cause is null or is not a service exception, so client-side failures
		// are never treated as throttling.
		return getCause() instanceof AwsServiceException awsServiceException && awsServiceException.isThrottlingException();
	}

	/**
	 * Extracts a more helpful error message than {@link SdkException#getMessage()} from the given exception.
	 */
	private static String extractDetailedErrorMessage(SdkException cause) {
		if (cause instanceof AwsServiceException amazonS3Exception) {
			return getDescriptionForAmazonS3Exception(amazonS3Exception);
		}

		// Only the direct cause is checked. For a ClientProtocolException the first non-null
		// message along its cause chain wins. If no branch yields a message, the fallback embeds
		// the full stack trace.
		Throwable directCause = cause.getCause();
		if (directCause instanceof ClientProtocolException) {
			Optional<String> message = ExceptionUtils.getFirstNonNullCauseMessage(directCause);
			if (message.isPresent()) {
				return message.get();
			}
		} else if (directCause instanceof UnsupportedSchemeException || directCause instanceof SdkClientException) {
			String message = directCause.getMessage();
			if (message != null) {
				return message;
			}
		}

		return "Could not determine a useful message. Please provide the stacktrace to the Melnevo support team to improve the error messages in the future: " + ExceptionUtils.getStacktraceAsString(cause);
	}

	private static String getDescriptionForAmazonS3Exception(AwsServiceException amazonS3Exception) {
        return switch (amazonS3Exception.statusCode()) {
            case 403 ->
                    "The user may not have access to the bucket or doesn't have sufficient permissions.\n Details from S3:";
            case 404 -> "The bucket or the requested object does not exist.\n Details from S3:";
            // Any other status is reported by number only, for example 500 becomes "Error code
            // 500.".
            default -> "Error code %s.".formatted(amazonS3Exception.statusCode());
        };
	}
}
