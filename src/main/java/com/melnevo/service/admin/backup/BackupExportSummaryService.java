/*
 * Reads every entry of the global backup export status index, turns each into a BackupJobSummary
 * and sorts them by start timestamp, newest first; an empty index yields an empty list.
 */
package com.melnevo.service.admin.backup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupExportStatusIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import jakarta.ws.rs.GET;

/** Lists the summaries of all backup exports, newest first. */
public class BackupExportSummaryService extends ApiBase {

	/** Returns the summaries of all backup exports, newest first. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	@Operation(summary = "Get backup export summaries", description = "Returns the summaries of all backup exports.",
			tags = "Backup")
	public List<BackupJobSummary> getSummary() throws StorageException {
		PairList<String, BackupExportStatus> entries = openGlobalIndex(BackupExportStatusIndex.class).getAllEntries();
		List<BackupJobSummary> summaries = new ArrayList<>(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			// Each entry pairs its String key with its export status, and both go into the
			// summary.
			summaries.add(new BackupJobSummary(entries.getFirst(i), entries.getSecond(i)));
		}
		// reversed() turns the ascending order into descending, e.g. starts 100, 300, 200 become
		// 300, 200, 100; List.sort is stable, so equal timestamps keep the index order.
		summaries.sort(Comparator.comparingLong(BackupJobSummary::getStartTimestamp).reversed());
		return summaries;
	}
}
