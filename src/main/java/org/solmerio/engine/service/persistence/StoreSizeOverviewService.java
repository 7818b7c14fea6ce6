/*
 * Builds a plain-text report of bytes used, first for the global storage system and then one line
 * per project the caller may see. Each size comes from scanning every store in a storage system's
 * schema with one shared statistics callback. The key and value byte totals are then added
 * together.
 */
package org.solmerio.engine.service.persistence;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.service.persistence.StatisticsCollectingCallback;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Produces an overview on how much storage is used.
 */
@Path("api/store-overview")
public class StoreSizeOverviewService extends ApiBase {

	/** Produces an overview of the storage used globally and by each visible project */
	@GET
	@Operation(summary = "Get store size overview", description = "Returns a textual overview of the size of all stores", tags = {
            "Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public String getStoreSizeOverview() throws StorageException {
		// The report is built in memory and returned as one string.
		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);

		SchemaAwareStorageSystem globalStorageSystem = getGlobalStorageSystem();
		// The global total comes before the project list, followed by a blank line.
		long globalStorageSystemSize = getStorageSystemSize(globalStorageSystem);
		writer.println("Global storage: " + formatByteCount(globalStorageSystemSize));
		writer.println();

		// Only projects visible under the caller's permissions are listed; an empty list leaves
		// just the heading.
		List<ProjectInfo> projects = getPermissions().getVisibleProjects();
		writer.println("Projects");
		for (ProjectInfo project : projects) {
			// Each project's storage system is opened and fully scanned, so request time grows
			// with the data stored across all visible projects.
			SchemaAwareStorageSystem projectStorageSystem = getIndexLayer().openProjectStorageSystem(project);
			long projectStorageSystemSize = getStorageSystemSize(projectStorageSystem);
			writer.println("   " + project.getPrimaryPublicId() + ": "
							+ formatByteCount(projectStorageSystemSize));
		}

		writer.close();

		return stringWriter.toString();
	}

	/** Format the given number of bytes for output. */
	private static String formatByteCount(long byteCount) {
		// The US locale fixes the grouping separator whatever the server locale, so 1234567
		// becomes "1,234,567 bytes".
		return NumberFormat.getIntegerInstance(Locale.US).format(byteCount) + " bytes";
	}

	/** Returns the total storage used by the given storage system. */
	private static long getStorageSystemSize(SchemaAwareStorageSystem storageSystem) throws StorageException {
		// One callback accumulates across all stores, so the result is the sum for the whole
		// storage system.
		StatisticsCollectingCallback callback = new StatisticsCollectingCallback();
		// Sorting only fixes the scan order; the summed total does not depend on it.
		for (String entryName : CollectionUtils.sort(storageSystem.getSchema().getEntryNames())) {
			IStore store = storageSystem.openStore(entryName);
			// An empty prefix matches every key, so each store is scanned completely.
			store.scan(new byte[0], callback);
		}

		return callback.getKeySize() + callback.getValueSize();
	}
}
