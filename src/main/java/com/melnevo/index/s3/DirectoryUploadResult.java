package com.melnevo.index.s3;

import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NullMarked;

/**
 * Result of uploading a whole directory to S3 with {@link IS3Client#uploadDirectory}: the paths (relative to the
 * uploaded directory) that existed in S3 before the upload plus the paths that exist locally.
 */
@NullMarked
public record DirectoryUploadResult(
	Set<String> preexistingRelativePaths,
	Set<String> localRelativePaths) {

	/**
	 * @return paths (relative to the uploaded directory) that existed in S3 before the upload but are missing
	 * locally.
	 */
	public Set<String> relativePathsMissingLocally() {
		// Paths present in both sets are dropped, so an empty preexisting set yields an empty
		// result. Comparison is exact string equality, so both sets must use the same relative
		// path form.
		return preexistingRelativePaths.stream()
				.filter(relativePath -> !localRelativePaths.contains(relativePath))
				.collect(Collectors.toSet());
	}
}
