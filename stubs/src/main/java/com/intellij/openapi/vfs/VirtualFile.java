// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.vfs;

import java.nio.file.Files;
import java.nio.file.Path;

/** Stand-in: a file or directory of the local file system. */
public final class VirtualFile {

	private final Path path;

	/** Constructor. */
	VirtualFile(Path path) {
		this.path = path;
	}

	/** Returns the path with '/' as separator. */
	public String getPath() {
		return path.toString().replace('\\', '/');
	}

	/** Returns the URL, e.g. "file:///home/a.txt". */
	public String getUrl() {
		return getFileSystem().getProtocol() + "://" + getPath();
	}

	/** Returns the name. */
	public String getName() {
		Path name = path.getFileName();
		return name == null ? "" : name.toString();
	}

	/** Returns the file system. */
	public VirtualFileSystem getFileSystem() {
		return LocalFileSystem.getInstance();
	}

	/** Returns whether this is a directory. */
	public boolean isDirectory() {
		return Files.isDirectory(path);
	}

	/** Returns the parent directory, or null for a root. */
	public VirtualFile getParent() {
		Path parent = path.getParent();
		return parent == null ? null : new VirtualFile(parent);
	}

	/** Returns the path in the file system. */
	public Path toNioPath() {
		return path;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof VirtualFile that && path.equals(that.path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return getUrl();
	}
}
