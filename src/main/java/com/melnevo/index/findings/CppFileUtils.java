package com.melnevo.index.findings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Utilities for writing C/C++ files into the directories in which clang-tidy and cppcheck analyze them. A file with a
 * uniform path is stored at the same relative path below the code directory.
 */
public final class CppFileUtils {

	private CppFileUtils() {
	}

	/** Writes the content of the file with the uniform path into the code directory (UTF-8). */
	public static void saveFile(String uniformPath, String content, File codeDirectory) throws IOException {
		File file = new File(determineTargetFilePath(uniformPath, codeDirectory));
		Files.createDirectories(file.getParentFile().toPath());
		FileSystemUtils.writeFileUTF8(file, content);
	}

	/** Returns the absolute path at which the file with the uniform path is stored in the code directory. */
	public static String determineTargetFilePath(String uniformPath, File codeDirectory) {
		String relativePath = uniformPath;
		while (relativePath.startsWith("/")) {
			relativePath = relativePath.substring(1);
		}
		return new File(codeDirectory, relativePath.replace('/', File.separatorChar)).getAbsolutePath();
	}

	/** Replaces the (Windows) backslashes of the path by slashes. */
	public static String makeUnixPath(String path) {
		return path.replace('\\', '/');
	}
}
