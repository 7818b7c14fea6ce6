package com.melnevo.index.findings.sonarlint.independent_analysis;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HexFormat;

/**
 * Utilities for the SonarLint analysis by an independent analysis service.
 */
public final class SonarLintIndependentAnalysisUtils {

	private SonarLintIndependentAnalysisUtils() {
	}

	/**
	 * Returns the hash (hex SHA-256) of a file with the given uniform path and content. Both the requesting server and
	 * the analysis service compute it, so that the service only analyzes its own copy of a file if it is the same.
	 */
	public static String generateSonarLintFileHash(String uniformPath, String content) {
		MessageDigest digest = sha256();
		digest.update(uniformPath.getBytes(StandardCharsets.UTF_8));
		digest.update((byte) 0);
		digest.update(content.getBytes(StandardCharsets.UTF_8));
		return HexFormat.of().formatHex(digest.digest());
	}

	/** Returns a hash (hex SHA-256) of the strings in their order. */
	public static String hashStrings(Collection<String> values) {
		MessageDigest digest = sha256();
		for (String value : values) {
			digest.update(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
			digest.update((byte) 0);
		}
		return HexFormat.of().formatHex(digest.digest());
	}

	private static MessageDigest sha256() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is not available", e);
		}
	}
}
