/*
 * Supplies the summary list base with every entry of the global export status index, as pairs of
 * backup key and status. The pair list is returned exactly as the index hands it over.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.BackupStatusBase;
import com.melnevo.index.backup.write.BackupExportStatusIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Gives access to the all backup exports with minimal content.
 */
@ASolmeRioService(id = "backup-export-summary", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Provides access to backup export summaries.")
public class BackupExportSummaryListService extends BackupSummaryListServiceBase {

	@Override
	protected PairList<String, ? extends BackupStatusBase> getAllEntries() throws StorageException {
		// The index is opened anew on each call instead of being held in a field.
		BackupExportStatusIndex exportStatusIndex = openGlobalIndex(BackupExportStatusIndex.class, null);
		return exportStatusIndex.getAllEntries();
	}
}
