package com.melnevo.service.findings;

import java.io.File;
import java.io.IOException;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities for the debug services that write the execution setup of an analysis tool into a directory.
 */
public final class SetupVerificationServiceUtils {

	private SetupVerificationServiceUtils() {
	}

	/**
	 * Creates the directory (if needed) and deletes everything in it.
	 *
	 * @throws IllegalArgumentException
	 *             if no absolute directory is given or the path is an existing file.
	 */
	public static File setupCleanTargetDir(String directoryPath) throws IOException {
		if (StringUtils.isEmpty(directoryPath)) {
			throw new IllegalArgumentException("No target directory was given.");
		}
		File directory = new File(directoryPath);
		if (!directory.isAbsolute()) {
			throw new IllegalArgumentException("The target directory must be an absolute path: " + directoryPath);
		}
		if (directory.exists() && !directory.isDirectory()) {
			throw new IllegalArgumentException("The target directory is a file: " + directoryPath);
		}
		File canonicalDirectory = directory.getCanonicalFile();
		if (canonicalDirectory.getParentFile() == null) {
			throw new IllegalArgumentException("The target directory must not be a root directory: " + directoryPath);
		}
		if (canonicalDirectory.exists()) {
			FileSystemUtils.deleteRecursively(canonicalDirectory);
		}
		FileSystemUtils.ensureDirectoryExists(canonicalDirectory.toPath());
		return canonicalDirectory;
	}
}
