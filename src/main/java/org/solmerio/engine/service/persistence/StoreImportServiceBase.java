package org.solmerio.engine.service.persistence;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Service for importing contents of stores into a project or global storage system partition.
 */
public abstract class StoreImportServiceBase extends ApiBase {

	/**
	 * Method for importing a store to a project or global storage system partition.
	 * This will simply push the local files stores with the same name into the corresponding store of the project or global storage system partition.
	 * Will not cause an import of index entries, i.e., nodes in the index will not be contained in the imported stores.
	 */
	protected static String importStores(final String directoryPath, SchemaAwareStorageSystem storageSystem) throws StorageException {
		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);

		File directory = new File(directoryPath);
		writer.println("Importing from " + directory.getAbsolutePath());
		try {
			// listFiles returns null when the path is missing or not a directory, and that case is
			// reported as a StorageException.
			File[] files = directory.listFiles();
			if (files == null) {
				throw new StorageException("Not a valid directory: " + directory);
			}
			for (File storeFile : files) {
				// Subdirectories and unreadable files are skipped without a message.
				if (!storeFile.isFile() || !storeFile.canRead()) {
					continue;
				}
				String name = storeFile.getName();

				// Decompression is detected from the stream, so both GZIP exports and uncompressed
				// files can be read.
				try (DataInputStream in = new DataInputStream(FileSystemUtils
						.autoDecompressStream(new BufferedInputStream(new FileInputStream(storeFile))))) {
					// The file name alone picks the target store; any file in the directory is
					// imported.
					int numEntries = StorageUtils.importStore(storageSystem.openStore(name), in);
					writer.println("Read " + numEntries + " entries for " + name);
				}
			}
		} catch (IOException e) {
			// I/O failures stop the import and put the stack trace into the returned text; stores
			// read before the failure stay imported.
			e.printStackTrace(writer);
		}

		writer.close();
		return stringWriter.toString();
	}

}
