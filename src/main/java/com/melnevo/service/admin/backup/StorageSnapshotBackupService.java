/*
 * Exposes a REST endpoint that first checks whether the index layer's raw storage provider
 * supports snapshot backups and, if so, schedules a privileged maintenance trigger that exports a
 * snapshot to a target URI given by the caller. The support check runs before the URI check, so an
 * unsupported backend is reported even when the URI is missing. The export itself runs later on a
 * worker, and the request returns a redirect straight after scheduling.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.backup.snapshot.StorageSnapshotBackupUtils;
import com.melnevo.index.backup.snapshot.StorageSnapshotExportTrigger;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that allows triggering a storage snapshot backup for backends that support such snapshots.
 */
@Path("api/storage-snapshot")
public class StorageSnapshotBackupService extends ApiBase implements SnapshotBackupServiceApi {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public boolean isSnapshotBackupSupported() {
		// The decision is left entirely to the snapshot utilities and depends only on the raw
		// storage system provider of this service's index layer.
		return StorageSnapshotBackupUtils.isSnapshotBackupSupported(getIndexLayer().getRawStorageSystemProvider());
	}

	@Override
	public Response triggerSnapshotBackup(String targetUri) throws StorageException {
		if (!isSnapshotBackupSupported()) {
			throw new BadRequestException("Storage system does not support snapshot backups!");
		}
		if (StringUtils.isEmpty(targetUri)) {
			throw new BadRequestException("Missing target URI for storage snapshot backup!");
		}
		LOGGER.warn("Attempting to store a storage snapshot at " + targetUri
				+ ". Please check the worker log for progress and possible errors.");
		// The trimmed URI is passed as the trigger argument. The scheduling reason records the
		// calling user's full name, and the index layer it runs against is given explicitly.
		ISchedulerCommunicator.getInstance().scheduleMaintenanceTrigger(
				TriggerId.ofPrivilegedTrigger(StorageSnapshotExportTrigger.class), targetUri.trim(),
				SchedulingReason.of("Scheduled by service call via user " + getUser().getFullName()),
				getIndexLayer());
		// The redirect is sent as soon as the trigger is scheduled, so this response says nothing
		// about whether the export succeeds; only the worker log shows that.
		return createRedirectResponseBuilder("system.html").build();
	}

}
