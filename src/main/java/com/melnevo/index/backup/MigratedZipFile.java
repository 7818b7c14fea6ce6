package com.melnevo.index.backup;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * A backup ZIP whose entries have the paths of the current {@link EBackupZipFileVersion}: the paths of the entries of
 * older backups are migrated, and their content is read from the original entries.
 */
public class MigratedZipFile implements Closeable {

	private final ZipFile zipFile;

	/** The version of the backup. */
	private final EBackupZipFileVersion version;

	/** The entries with migrated paths, in the order of the ZIP. */
	private final List<ZipArchiveEntry> entries = new ArrayList<>();

	/** The original entry of each migrated entry. */
	private final Map<ZipArchiveEntry, ZipArchiveEntry> originalEntries = new IdentityHashMap<>();

	/** Opens the backup ZIP read from the channel. */
	public MigratedZipFile(SeekableByteChannel channel) throws IOException {
		zipFile = ZipFile.builder().setSeekableByteChannel(channel).setCharset(StandardCharsets.UTF_8).get();
		version = readVersion();
		List<EBackupZipFileVersion> migrations = EBackupZipFileVersion.getVersionsAfter(version);
		for (ZipArchiveEntry entry : Collections.list(zipFile.getEntries())) {
			String path = entry.getName();
			for (EBackupZipFileVersion migration : migrations) {
				path = migration.migrate(path);
			}
			ZipArchiveEntry migratedEntry = entry;
			if (!path.equals(entry.getName())) {
				migratedEntry = new ZipArchiveEntry(path);
				migratedEntry.setMethod(entry.getMethod());
			}
			entries.add(migratedEntry);
			originalEntries.put(migratedEntry, entry);
		}
	}

	/** Reads the version of the backup from its version entry (the first version if there is none). */
	private EBackupZipFileVersion readVersion() throws IOException {
		ZipArchiveEntry versionEntry = zipFile.getEntry(BackupUtils.BACKUP_VERSION_ENTRY);
		if (versionEntry == null) {
			return EBackupZipFileVersion.FILE_VERSION_V1;
		}
		try (InputStream in = zipFile.getInputStream(versionEntry)) {
			String name = new String(in.readAllBytes(), StandardCharsets.UTF_8).strip();
			try {
				return EBackupZipFileVersion.valueOf(name);
			} catch (IllegalArgumentException e) {
				throw new IOException("The backup has the unknown format version " + name
						+ ". It may have been created by a newer version of Melnevo.", e);
			}
		}
	}

	/** Returns the version of the backup. */
	public EBackupZipFileVersion getVersion() {
		return version;
	}

	/** Returns the entries (with migrated paths). */
	public List<ZipArchiveEntry> getEntries() {
		return Collections.unmodifiableList(entries);
	}

	/** Returns the entry with the given (migrated) path, or {@code null}. */
	public ZipArchiveEntry getEntry(String path) {
		for (ZipArchiveEntry entry : entries) {
			if (entry.getName().equals(path)) {
				return entry;
			}
		}
		return null;
	}

	/** Returns the content of one of the {@link #getEntries() entries}. */
	public InputStream getInputStream(ZipArchiveEntry entry) throws IOException {
		ZipArchiveEntry original = originalEntries.get(entry);
		if (original == null) {
			throw new IOException("The entry " + entry.getName() + " is not part of this backup.");
		}
		return zipFile.getInputStream(original);
	}

	@Override
	public void close() throws IOException {
		zipFile.close();
	}
}
