package org.solmerio.engine.service.persistence;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Base class for services exporting stores from a storage system to the file system. Stores will be stored in GZIP
 * compressed format.
 */
public abstract class StoreExportServiceBase extends ApiBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Export stores to external storage.
	 *
	 * @see #writeStore(SchemaAwareStorageSystem, PrintWriter, File, String)
	 */
	protected String exportStores(String directoryPath, Set<String> stores, SchemaAwareStorageSystem storageSystem) throws StorageException {
		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);

		File directory = new File(directoryPath);
		try {
			// The target directory is created if absent; failures here end up in the response
			// text, not as an exception.
			FileSystemUtils.ensureDirectoryExists(directory);
			writer.println("Exporting into " + directory.getAbsolutePath());
			for (String name : storageSystem.getSchema().getEntryNames()) {

				// Iterates the schema, so requested names that are not in the schema are ignored
				// without notice.
				if (stores.isEmpty() || stores.contains(name)) { // Only write specific stores if provided
					writeStore(storageSystem, writer, directory, name);
				}
			}
			writer.close();
		} catch (IOException e) {
			// An IOException aborts the remaining stores, and stores already written stay on disk.
			writer.println("Failed to write stores to directory " + directory.getAbsolutePath() + ":" + e.getMessage());
			LOGGER.error(e.getMessage(), e);
		}

		writer.close();
		return stringWriter.toString();
	}

	/**
	 * Writes the contents of the store found under the name provided into the given directory.
	 */
	private void writeStore(SchemaAwareStorageSystem storageSystem, PrintWriter writer, File directory, String name)
			throws IOException, StorageException {
		// One GZIP file per store, named exactly after the store, which is the name the import
		// uses to find the target store again.
		try (DataOutputStream out = new DataOutputStream(
				new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(new File(directory, name)))))) {
			int numEntries = StorageUtils.exportStore(storageSystem.openStore(name), out);
			writer.println("Wrote " + numEntries + " entries for " + name);
		}
	}
}
