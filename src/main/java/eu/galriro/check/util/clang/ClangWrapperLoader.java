package eu.galriro.check.util.clang;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Extracts the native clang wrapper binary bundled on the classpath and provides its path. The
 * binary ships under a platform-specific name ({@code clang-wrapper-linux},
 * {@code clang-wrapper-win.exe} or {@code clang-wrapper-mac}), is copied into a temporary
 * directory on first use and made executable. The resulting path is cached.
 */
public final class ClangWrapperLoader {

	/** The llvm version tag of the bundled clang wrapper binaries. */
	public static final String VERSION = "llvm21.1.8";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Guarded by the class lock of getExecutablePath; null until the first successful extraction.
	 */
	private static String extractedExecutablePath;

	/** Constructor. */
	private ClangWrapperLoader() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the absolute path of the extracted clang wrapper binary. Extracts and verifies
	 * the binary if no executable binary has been extracted yet; otherwise returns the cached path.
	 */
	public static synchronized String getExecutablePath() {
		// The canExecute check also re-extracts when the cached file was removed from the temp
		// directory after an earlier call, so a stale path is never returned.
		if (extractedExecutablePath == null || !new File(extractedExecutablePath).canExecute()) {
			extractedExecutablePath = extractAndVerifyExecutable();
		}
		return extractedExecutablePath;
	}

	/**
	 * Extracts the platform-specific clang wrapper binary from the classpath, makes it executable
	 * and verifies that it runs. Everything is kept in a temporary directory which is removed if no
	 * usable binary could be extracted.
	 */
	private static String extractAndVerifyExecutable() {
		String executableName = determineExecutableName();
		File temporaryDirectory = createTemporaryDirectory();
		File executableFile = new File(temporaryDirectory, executableName);

		// Set only after verification passes, so any exception thrown above leaves the flag false
		// and triggers cleanup in the finally block.
		boolean extracted = false;
		try {
			try (InputStream stream = ClangWrapperLoader.class.getResourceAsStream(executableName)) {
				if (stream == null) {
					throw new ClangWrapperLoadException(
							"The clang wrapper binary " + executableName + " is not bundled on the classpath.");
				}
				Files.copy(stream, executableFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new ClangWrapperLoadException("Failed to extract the clang wrapper binary: " + e.getMessage(), e);
			}

			// On Windows setExecutable may report failure even though the file runs, so only POSIX
			// platforms treat a false result as fatal.
			if (!executableFile.setExecutable(true) && isPosixPlatform()) {
				throw new ClangWrapperLoadException(
						"Failed to make the clang wrapper binary executable: " + executableFile.getAbsolutePath());
			}

			// Verification runs before the path is cached, so a binary that cannot start fails
			// here instead of on first real use.
			verifyExecutable(executableFile);
			extracted = true;
		} finally {
			if (!extracted) {
				deleteFailedExtraction(temporaryDirectory);
			}
		}

		// Registered only after success; a failed attempt is deleted immediately instead. The
		// directory is registered before the file because deleteOnExit runs in reverse order, so
		// the file is deleted first and the directory is then empty.
		temporaryDirectory.deleteOnExit();
		executableFile.deleteOnExit();
		return executableFile.getAbsolutePath();
	}

	/** Deletes the temporary directory of a failed extraction attempt. */
	private static void deleteFailedExtraction(File temporaryDirectory) {
		try {
			FileSystemUtils.deleteRecursively(temporaryDirectory);
		} catch (IOException e) {
			LOGGER.warn("Could not delete the temp directory of a failed clang-wrapper extraction attempt: {}",
					temporaryDirectory.getAbsolutePath(), e);
		}
	}

	/**
	 * Runs the binary with {@code --version} to verify that it can actually be executed. This
	 * detects broken executables early, e.g. if the temp directory is mounted {@code noexec} or
	 * execution is blocked by policy (SELinux/AppArmor or macOS Gatekeeper).
	 */
	private static void verifyExecutable(File executableFile) {
		ProcessBuilder processBuilder = new ProcessBuilder(executableFile.getAbsolutePath(), "--version");
		// Merging stderr into stdout means one read drains all output, so the process cannot block
		// on a full, unread stderr pipe.
		processBuilder.redirectErrorStream(true);

		Process process;
		try {
			process = processBuilder.start();
		} catch (IOException e) {
			throw new ClangWrapperLoadException("Extracted the clang wrapper binary to "
					+ executableFile.getAbsolutePath() + " but it could not be executed. Is the temp directory "
					+ "mounted noexec, or is execution blocked by SELinux/AppArmor or (on macOS) Gatekeeper?", e);
		}

		String output;
		int exitCode;
		try {
			// Reading to end of stream before waitFor avoids a deadlock where the child blocks
			// writing output that is never consumed.
			output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			exitCode = process.waitFor();
		} catch (IOException e) {
			throw new ClangWrapperLoadException("Failed to read the version output of the clang wrapper binary.", e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers further up can still observe the
			// interruption.
			Thread.currentThread().interrupt();
			throw new ClangWrapperLoadException(
					"Interrupted while verifying that the clang wrapper binary is executable.", e);
		}

		if (exitCode != 0) {
			throw new ClangWrapperLoadException("The clang wrapper binary at " + executableFile.getAbsolutePath()
					+ " exited with code " + exitCode + " when run with --version. Output: " + output.strip());
		}
	}

	/**
	 * Determines the name of the bundled binary for the current operating system. Only macOS,
	 * Windows and Linux are supported.
	 */
	private static String determineExecutableName() {
		String operatingSystem = System.getProperty("os.name").toLowerCase(Locale.ROOT);
		// Checked before "win" because "darwin" contains "win"; reordering would pick the Windows
		// binary on some macOS names.
		if (operatingSystem.contains("mac")) {
			return "clang-wrapper-mac";
		}
		if (operatingSystem.contains("win")) {
			return "clang-wrapper-win.exe";
		}
		if (operatingSystem.contains("linux")) {
			return "clang-wrapper-linux";
		}
		throw new ClangWrapperLoadException("No clang wrapper binary is available for operating system "
				+ operatingSystem);
	}

	/** Returns whether the running platform is POSIX-like (posix executable permissions). */
	private static boolean isPosixPlatform() {
		return !System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win");
	}

	/** Creates a new temporary directory below {@code java.io.tmpdir} for the binary. */
	private static File createTemporaryDirectory() {
		File parent = new File(System.getProperty("java.io.tmpdir"));
		// nanoTime makes the name unique per attempt, so mkdir fails rather than reusing an
		// existing directory.
		File directory = new File(parent, "clang-wrapper-" + VERSION + "-" + System.nanoTime());
		if (!directory.mkdir()) {
			throw new ClangWrapperLoadException("Failed to create temp directory " + directory.getAbsolutePath());
		}
		return directory;
	}
}
