// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.vfs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Stand-in: the local file system. */
public class LocalFileSystem extends VirtualFileSystem {

	private static final LocalFileSystem INSTANCE = new LocalFileSystem();

	/** Returns the local file system. */
	public static LocalFileSystem getInstance() {
		return INSTANCE;
	}

	@Override
	public String getProtocol() {
		return "file";
	}

	/** Returns the existing file with the path, or null. */
	public VirtualFile findFileByPath(String path) {
		Path file = Paths.get(path).toAbsolutePath().normalize();
		return Files.exists(file) ? new VirtualFile(file) : null;
	}

	/** Returns the existing file, or null. */
	public VirtualFile findFileByIoFile(File file) {
		return findFileByPath(file.getPath());
	}
}
