package org.solmerio.lib.commons.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/** Utility methods for reading and writing ZIP entries. */
public final class ZipFileUtils {

	private ZipFileUtils() {
		// utility class
	}

	/** Reads the content of the named entry; throws an {@link IOException} if there is no such entry. */
	public static byte[] readZipEntryContent(ZipFile zipFile, String entryName) throws IOException {
		ZipArchiveEntry entry = zipFile.getEntry(entryName);
		if (entry == null) {
			throw new IOException("Entry " + entryName + " does not exist in " + zipFile.getName());
		}
		try (InputStream in = zipFile.getInputStream(entry)) {
			return in.readAllBytes();
		}
	}

	/** Writes an entry with the given name and UTF-8 content to the ZIP stream. */
	public static void writeZipEntry(ZipArchiveOutputStream zipStream, String entryName, CharSequence content)
			throws IOException {
		writeZipEntry(zipStream, entryName, content.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Writes an entry with the given name and content to the ZIP stream. */
	public static void writeZipEntry(ZipArchiveOutputStream zipStream, String entryName, byte[] content)
			throws IOException {
		ZipArchiveEntry entry = new ZipArchiveEntry(entryName);
		entry.setSize(content.length);
		zipStream.putArchiveEntry(entry);
		zipStream.write(content);
		zipStream.closeArchiveEntry();
	}
}
