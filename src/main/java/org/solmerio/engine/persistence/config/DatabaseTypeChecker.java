package org.solmerio.engine.persistence.config;

import java.io.File;

/** Recognizes databases in directories. */
public final class DatabaseTypeChecker {

	/** File every RocksDB database directory contains. */
	private static final String ROCKSDB_MARKER_FILE = "CURRENT";

	private DatabaseTypeChecker() {
		// static utility
	}

	/** Whether the directory holds a database of one of the known types. */
	public static boolean isExistingDatabase(File directory) {
		return new File(directory, DatabaseConfiguration.MEMORY_STORE_FILE_NAME).isFile()
				|| new File(directory, ROCKSDB_MARKER_FILE).isFile();
	}
}
