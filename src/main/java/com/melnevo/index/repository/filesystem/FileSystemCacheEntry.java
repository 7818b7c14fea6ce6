package com.melnevo.index.repository.filesystem;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/** The cached content of a file of a file system repository, with the time it was last modified. */
@IndexValueClass
public class FileSystemCacheEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The path relative to the base directory. */
	private final String path;

	private final byte[] contents;

	/** Last modification time of the file (ms since 1970). */
	private final long lastModified;

	public FileSystemCacheEntry(String path, byte[] contents, long lastModified) {
		this.path = path;
		this.contents = contents;
		this.lastModified = lastModified;
	}

	/** Returns the path relative to the base directory. */
	public String getPath() {
		return path;
	}

	/** Returns the content of the file. */
	public byte[] getContents() {
		return contents;
	}

	/** Returns the last modification time of the file (ms since 1970). */
	public long getLastModified() {
		return lastModified;
	}
}
