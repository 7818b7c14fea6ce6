/*
 * Supplies the export-status lookup for the status service base. The given key is read from the
 * global export status index and the stored value is returned as it is.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.BackupStatusBase;
import com.melnevo.index.backup.write.BackupExportStatusIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;

@ASolmeRioService(id = "backup-export-status/", scopes = ESolmeRioServiceScope.GLOBAL)
public class BackupExportStatusService extends BackupStatusServiceBase {

	@Override
	protected BackupStatusBase getStatusSummary(String key) throws StorageException {
		BackupExportStatusIndex exportStatusIndex = openGlobalIndex(BackupExportStatusIndex.class, null);
		return exportStatusIndex.getValue(key);
	}

}
