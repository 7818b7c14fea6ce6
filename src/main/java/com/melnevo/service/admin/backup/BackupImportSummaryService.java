/*
 * Reads every entry of the global backup import status index, wraps each key and status in a
 * BackupJobSummary and sorts them by start timestamp, newest first; an empty index yields an empty
 * list.
 */
package com.melnevo.service.admin.backup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupImportStatusIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import jakarta.ws.rs.GET;

/** Lists the summaries of all backup imports, newest first. */
public class BackupImportSummaryService extends ApiBase {

	/** Returns the summaries of all backup imports, newest first. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	@Operation(summary = "Get backup import summaries", description = "Returns the summaries of all backup imports.",
			tags = "Backup")
	public List<BackupJobSummary> getSummary() throws StorageException {
		PairList<String, BackupImportStatus> entries = openGlobalIndex(BackupImportStatusIndex.class).getAllEntries();
		List<BackupJobSummary> summaries = new ArrayList<>(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			// The first element of each pair is the String key, and the second is the import
			// status it belongs to.
			summaries.add(new BackupJobSummary(entries.getFirst(i), entries.getSecond(i)));
		}
		// Descending order puts the latest import first, e.g. starts 100, 300, 200 become 300,
		// 200, 100; the stable List.sort keeps equal timestamps in index order.
		summaries.sort(Comparator.comparingLong(BackupJobSummary::getStartTimestamp).reversed());
		return summaries;
	}
}
