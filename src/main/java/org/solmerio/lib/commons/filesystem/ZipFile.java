package org.solmerio.lib.commons.filesystem;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.jspecify.annotations.Nullable;

/** A ZIP file read with a given encoding for the entry names, which remembers its file name. */
public class ZipFile implements Closeable {

	/** The file the ZIP is read from. */
	private final File file;

	/** The underlying ZIP reader. */
	private final org.apache.commons.compress.archivers.zip.ZipFile zipFile;

	/** Opens the ZIP file whose entry names use the given encoding. */
	public ZipFile(File file, String encoding) throws IOException {
		this.file = file;
		this.zipFile = org.apache.commons.compress.archivers.zip.ZipFile.builder().setFile(file).setCharset(encoding)
				.get();
	}

	/** Returns the path of the ZIP file. */
	public String getName() {
		return file.getPath();
	}

	/** Returns all entries in the order they appear in the central directory. */
	public Enumeration<ZipArchiveEntry> getEntries() {
		return zipFile.getEntries();
	}

	/** Returns the entry with the given name or null if there is none. */
	public @Nullable ZipArchiveEntry getEntry(String name) {
		return zipFile.getEntry(name);
	}

	/** Opens a stream on the content of the given entry. */
	public InputStream getInputStream(ZipArchiveEntry entry) throws IOException {
		return zipFile.getInputStream(entry);
	}

	@Override
	public void close() throws IOException {
		zipFile.close();
	}

	@Override
	public String toString() {
		return getName();
	}
}
