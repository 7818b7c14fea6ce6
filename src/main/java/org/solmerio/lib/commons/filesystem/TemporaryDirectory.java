package org.solmerio.lib.commons.filesystem;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;

/** A temporary directory that is deleted with all its contents when it is closed. */
public class TemporaryDirectory implements Closeable {

	/** The path of the directory. */
	private final Path path;

	/** Creates a handle for the given, already existing directory. */
	public TemporaryDirectory(Path path) {
		this.path = path;
	}

	/** Returns the path of the directory. */
	public Path getPath() {
		return path;
	}

	/** Deletes the directory with all its contents. */
	@Override
	public void close() throws IOException {
		FileSystemUtils.deleteRecursively(path);
	}

	@Override
	public String toString() {
		return path.toString();
	}
}
