package com.melnevo.index.findings.clangtidy.outsourced_analysis;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;

/**
 * Hashes the content of files, so that the execution server of an outsourced clang-tidy analysis can tell whether
 * its own copy of a file equals the one the Melnevo server wants analyzed.
 */
public final class ClangTidyOutsourcedAnalysisHashUtils {

	/** The hash of a missing file; matches no content hash. */
	public static final String MISSING_FILE_HASH = "";

	private ClangTidyOutsourcedAnalysisHashUtils() {
	}

	/**
	 * Returns the hash (hex SHA-256) of the content that clang-tidy analyzes: the uniform path, language and text of
	 * the file. Returns {@link #MISSING_FILE_HASH} for {@code null}.
	 */
	public static String generateClangTidyFileContentHash(@Nullable BasicTokenElementInfo element) {
		if (element == null) {
			return MISSING_FILE_HASH;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(element.getUniformPath().getBytes(StandardCharsets.UTF_8));
			digest.update((byte) 0);
			digest.update(String.valueOf(element.getLanguage()).getBytes(StandardCharsets.UTF_8));
			digest.update((byte) 0);
			digest.update(element.getText().getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is not available", e);
		}
	}
}
