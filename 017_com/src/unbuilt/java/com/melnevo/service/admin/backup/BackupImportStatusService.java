/*
 * Supplies the import-status lookup for the status service base. The given key is read from the
 * global import status index and the stored value is returned as it is.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.BackupStatusBase;
import com.melnevo.index.backup.read.BackupImportStatusIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;

@ASolmeRioService(id = "backup-import-status/", scopes = ESolmeRioServiceScope.GLOBAL)
public class BackupImportStatusService extends BackupStatusServiceBase {

	@Override
	protected BackupStatusBase getStatusSummary(String key) throws StorageException {
		BackupImportStatusIndex importStatusIndex = openGlobalIndex(BackupImportStatusIndex.class, null);
		return importStatusIndex.getValue(key);
	}
}
