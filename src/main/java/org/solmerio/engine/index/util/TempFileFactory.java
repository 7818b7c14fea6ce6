package org.solmerio.engine.index.util;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Provides methods to create and delete temporary files.
 */
public class TempFileFactory {

	/** The base dir for temporary files */
	private final CanonicalFile tmpBaseDir;

	/** A counter for temporary files. */
	private final AtomicInteger tempFileCounter = new AtomicInteger(0);

	/** Create instance */
	public TempFileFactory(File tempDir) throws IOException {
		// Checked first so a bad directory fails here rather than when a file is created later.
		if (!tempDir.isDirectory() || !tempDir.canWrite()) {
			throw new IOException("Temporary directory " + tempDir + " must be a writable directory!");
		}

		// Each factory gets its own subdirectory so deleteTemporaryFiles removes only its files.
		tmpBaseDir = createUniqueFile(tempDir, "cq_", "_tmp");
		FileSystemUtils.ensureDirectoryExists(tmpBaseDir);
	}

	/** Internal method to create a unique temporary file name. */
	private CanonicalFile createUniqueFile(File baseDir, String prefix, String suffix) throws IOException {
		File result;
		do {
			// The counter is shared with file names, and existing names are skipped; a name can
			// still be taken between the check and its use.
			result = new File(baseDir, prefix + tempFileCounter.getAndIncrement() + suffix);
		} while (result.exists());
		return new CanonicalFile(result);
	}

	/**
	 * Returns a new, not yet existing temporary file with the given prefix and suffix in the base dir.
	 */
	public CanonicalFile getTempFile(String prefix, String suffix) {
		try {
			// churn out a unique file name
			return createUniqueFile(tmpBaseDir, prefix, suffix);
		} catch (IOException e) {
			// Raised as an error because callers cannot handle a checked exception here.
			throw new AssertionError("Could not create temp file: " + e.getMessage(), e);
		}
	}

	/** Returns the directory of this factory, in which all its temporary files are created. */
	public CanonicalFile getTemporaryDirectory() {
		return tmpBaseDir;
	}

	/** Removes the tmp dir recursively. */
	public void deleteTemporaryFiles() throws IOException {
		FileSystemUtils.deleteRecursively(tmpBaseDir);
	}
}
