package com.melnevo.service.findings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Provides helper methods for testing the startup of external services via a server. */
public class ServiceSetupUtils {

	/**
	 * Creates a directory and deletes its content if the directory already exists.
	 */
	public static File setupCleanTargetDir(String directoryPath) throws IOException {
		File targetDir = new File(directoryPath);
		if (!targetDir.exists()) {
			FileSystemUtils.ensureDirectoryExists(targetDir);
		} else {
			File[] subFiles = targetDir.listFiles();
			// listFiles returns null when the path exists but is not a directory, so an existing
			// plain file fails this assertion instead of being reused.
			CCSMAssert.isNotNull(subFiles, "target directory is not a directory");
			for (File subFile : subFiles) {
				// Only the contents are removed; the directory itself is kept so the returned File
				// stays valid.
				FileSystemUtils.deleteRecursively(subFile);
			}
		}
		return targetDir;
	}

	/**
	 * Adds the versions information to result message.
	 */
	public static void printVersionInformation(StringBuilder resultMessage, String defaultExecutableName,
			String executableName, String expectedVersion, String vmPropertyName) {
		resultMessage.append("Using executable ").append(executableName)
				.append("\n");
		resultMessage.append("The default executable is ").append(defaultExecutableName)
				.append(".\nIf Melnevo should use another executable, configure it via JVM parameter ")
				.append(vmPropertyName).append(".\nTo use this JVM option, add -D").append(vmPropertyName)
				.append("=\\\"C:\\path-to-linter\\linter.exe\\\" to config/jvm.properties in your Melnevo setup.\n");
		resultMessage.append("Required version ").append(expectedVersion).append("\n");
		resultMessage.append("Verify version...");
	}

	/**
	 * Checks if the lines of two strings are equal regardless of their order.
	 **/
	public static boolean linesAreEqualAnyOrder(String actualFindings, String expectedFindings) {
		List<String> actualLines = StringUtils.splitLinesAsList(actualFindings);
		List<String> expectedLines = StringUtils.splitLinesAsList(expectedFindings);
		// The size check makes duplicates count: without it, actual lines "a,a,b" would match
		// expected "a,b". Order is still ignored.
		if (actualLines.size() != expectedLines.size()) {
			return false;
		}
		List<String> remainingActualLines = new ArrayList<>(actualLines);
		for (String line : expectedLines) {
			// remove is linear, so this comparison is quadratic in the number of lines.
			if (!remainingActualLines.remove(line)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Formats a list of {@link IndexFinding}s into a multiline string with
	 * indentation.
	 **/
	public static String formatFindingsString(List<IndexFinding> findings) {
		StringBuilder formattedFindings = new StringBuilder();
		for (IndexFinding finding : findings) {
			// Each finding becomes one tab-indented line, e.g. "\tmsg at path:3-5\n"; an empty
			// list yields an empty string.
			formattedFindings.append("\t").append(finding.getMessage()).append(" at ")
					.append(finding.getLocation().toLocationString()).append("\n");
		}
		return formattedFindings.toString();
	}
}
