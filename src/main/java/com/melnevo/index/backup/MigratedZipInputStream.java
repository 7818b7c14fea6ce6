package com.melnevo.index.backup;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

/**
 * A ZipArchiveInputStream that applies any passed backupFileVersions to the
 * entries it reads. This allows reading entries using paths that do not match
 * the path in the ZipEntry metadata but are compatible with the current file
 * structure.
 */
public class MigratedZipInputStream extends ZipArchiveInputStream {

	private final List<EBackupZipFileVersion> backupFileVersions;

	public MigratedZipInputStream(InputStream in, List<EBackupZipFileVersion> backupFileVersions) {
		super(in);
		this.backupFileVersions = backupFileVersions;
	}

	@Override
	public ZipArchiveEntry getNextZipEntry() throws IOException {
		// A null entry marks the end of the archive and is passed on unchanged.
		ZipArchiveEntry unmigratedEntry = super.getNextZipEntry();
		if (unmigratedEntry == null) {
			return null;
		}

		String unmigratedEntryName = unmigratedEntry.getName();
		String migratedEntryName = getMigratedPath(unmigratedEntryName);
		// Unchanged names keep the original entry with all its metadata.
		if (unmigratedEntryName.equals(migratedEntryName)) {
			return unmigratedEntry;
		}

		// A renamed entry is built anew and only the compression method is copied over; size, time
		// and other metadata are not carried along.
		ZipArchiveEntry migratedEntry = new ZipArchiveEntry(migratedEntryName);
		migratedEntry.setMethod(unmigratedEntry.getMethod());
		return migratedEntry;
	}

	/** {@inheritDoc} */
	@Override
	public ZipArchiveEntry getNextEntry() throws IOException {
		// Routes the generic entry call through the migration, so both ways of iterating see
		// migrated names.
		return getNextZipEntry();
	}

	/** Migrates the unmigratedPath using the file version migrations. */
	private String getMigratedPath(String unmigratedPath) {
		String migratedPath = unmigratedPath;
		// Migrations are chained in list order, each one applied to the result of the previous
		// one; an empty list leaves the path as it is.
		for (EBackupZipFileVersion backupFileVersion : backupFileVersions) {
			migratedPath = backupFileVersion.migrate(migratedPath);
		}
		return migratedPath;
	}
}
