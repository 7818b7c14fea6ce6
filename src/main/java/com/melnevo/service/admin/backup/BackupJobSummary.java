/*
 * Holds a serializable summary of one backup job: its key, its start time in epoch milliseconds
 * and its status, copied from a BackupStatusBase.
 */
package com.melnevo.service.admin.backup;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.backup.BackupStatusBase;
import com.melnevo.index.backup.EBackupStatus;

public class BackupJobSummary {
    @JsonProperty
    private final String key;

    @JsonProperty
    private final long startTimestamp;

    @JsonProperty
    private final EBackupStatus status;

    BackupJobSummary(
            String key,
            BackupStatusBase status
    ) {
        this.key = key;
        // Converted to milliseconds since the epoch, so the start date must be set.
        this.startTimestamp = status.getStartDate().getTime();
        this.status = status.getStatus();
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }
}
