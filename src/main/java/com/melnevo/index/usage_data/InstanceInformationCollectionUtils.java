package com.melnevo.index.usage_data;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers for the information an instance reports about itself (usage data, monitoring data): the payloads are JSON
 * with a checksum and are posted to a collection endpoint.
 */
public final class InstanceInformationCollectionUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The placeholder of the checksum in the serialized payloads. */
	public static final String CHECKSUM_PLACEHOLDER = "##CHECKSUM-PLACEHOLDER##";

	/** The timeout of the upload. */
	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	private InstanceInformationCollectionUtils() {
		// utility class
	}

	/**
	 * Replaces the checksum placeholder of the JSON by the SHA-256 checksum (hex) of the JSON holding the
	 * placeholder, so the receiver can verify the payload by putting the placeholder back.
	 */
	public static String insertCheckSum(String json) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
			return json.replace(CHECKSUM_PLACEHOLDER, HexFormat.of().formatHex(digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is not available", e);
		}
	}

	/**
	 * Posts the JSON data of the given kind (e.g. "monitoring") to the target URL. Failures are logged, as the
	 * reporting must not disturb the instance.
	 *
	 * @return whether the target accepted the data
	 */
	public static boolean sendJsonData(String json, String kind, String targetUrl) {
		HttpRequest request = HttpRequest.newBuilder(URI.create(targetUrl + kind)).timeout(TIMEOUT)
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)).build();
		try (HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build()) {
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() / 100 == 2) {
				return true;
			}
			LOGGER.warn("Sending {} data to {} failed with status {}", kind, targetUrl, response.statusCode());
		} catch (IOException e) {
			LOGGER.warn("Sending {} data to {} failed: {}", kind, targetUrl, e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			LOGGER.warn("Sending {} data to {} was interrupted", kind, targetUrl);
		}
		return false;
	}
}
