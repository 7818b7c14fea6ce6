/*
 * Writes each store of the chosen storage system into its own gzip-compressed file inside a
 * directory named by the query target, and reports progress as plain-text lines. The inherited
 * process method checks administrative access, picks the project storage system or falls back to
 * the global one, and returns the collected writer text. This class supplies only
 * processStorageSystem. Repeated store parameters narrow the export to those names, and a
 * per-store write failure is reported before the loop moves on.
 */
package org.solmerio.engine.service.persistence;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import com.melnevo.core.rest.EHttpMethod;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Service to export all stores
 */
@ASolmeRioService(id = "store-export", scopes = { ESolmeRioServiceScope.PROJECT,
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Performs a full backup of all stores in the given project or the global store "
		+ "(if no project was given).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "plain text", description = "Returns statistics on backup performed. "
		+ "The parameter (after the slash) must be a path of a writable directory into which the backups should be placed.")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "store", description = "If this is given, only "
		+ "the store of given name is exported. May be provided more than once.")
public class StoreExportService extends StoreServiceBase {

	/** Name of the parameter used to pick the store */
	public static final String STORE_PARAMETER = "store";

	/** {@inheritDoc} */
	@Override
	protected void processStorageSystem(SchemaAwareStorageSystem storageSystem, HttpQuery query, PrintWriter writer)
			throws StorageException {
		// Each parameter name maps to all of its values, so store=a&store=b yields two names. A
		// null array is treated as no filter.
		String[] storeParameters = query.getParameters().get(STORE_PARAMETER);
		// The set drops duplicate names and gives a cheap membership test inside the loop.
		Set<String> stores = new HashSet<>();
		if (storeParameters != null) {
			stores.addAll(Arrays.asList(storeParameters));
		}

		// getAbsoluteFile resolves a relative target against the server process's working
		// directory.
		File directory = new File(query.getTarget()).getAbsoluteFile();
		try {
			// If the directory cannot be ensured, the error and its stack trace go into the
			// response text and nothing is exported. The method returns normally, so the caller
			// still gets a plain-text result.
			FileSystemUtils.ensureDirectoryExists(directory);
			writer.println("Exporting into " + directory.getAbsolutePath());
		} catch (IOException e) {
			writer.println("Failed to write to directory " + directory + ":");
			e.printStackTrace(writer);
			return;
		}

		for (String name : storageSystem.getSchema().getEntryNames()) {
			// An empty set means every schema entry is exported. For example, with stores {a} and
			// entries a and b, only a is written.
			if (!stores.isEmpty() && !stores.contains(name)) {
				continue;
			}

			// The output file is named exactly after the store. Closing the stream chain through
			// try-with-resources also finishes the gzip stream, which must happen before the file
			// is complete.
			try (DataOutputStream out = new DataOutputStream(
					new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(new File(directory, name)))))) {
				int numEntries = StorageUtils.exportStore(storageSystem.openStore(name), out);
				writer.println("Wrote " + numEntries + " entries for " + name);
			} catch (IOException e) {
				writer.println("Failed to export " + name + ":");
				e.printStackTrace(writer);
			}
		}
	}

}
