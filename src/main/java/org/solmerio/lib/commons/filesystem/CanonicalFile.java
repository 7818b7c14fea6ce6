package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;

/** A file whose path is always canonical (absolute, with symbolic links and "." and ".." resolved). */
public class CanonicalFile extends File {

	private static final long serialVersionUID = 1;

	/** Creates the canonical form of the given file. */
	public CanonicalFile(File file) throws IOException {
		super(file.getCanonicalPath());
	}

	/** Creates the canonical form of the given path. */
	public CanonicalFile(String path) throws IOException {
		this(new File(path));
	}

	/** Creates the canonical form of the child of the given parent directory. */
	public CanonicalFile(File parent, String child) throws IOException {
		this(new File(parent, child));
	}

	/** Returns the path, which already is canonical. */
	@Override
	public String getCanonicalPath() {
		return getPath();
	}

	/** Returns this file, which already is canonical. */
	@Override
	public CanonicalFile getCanonicalFile() {
		return this;
	}
}
