package com.melnevo.index.merge_request.commit_alerts;

import java.util.List;

import org.jspecify.annotations.Nullable;

import com.melnevo.index.commit_alert.CommitAlerts;

/**
 * The commit alerts of a merge request.
 *
 * @param commitAlerts       the alerts of the commits not commented on yet, {@code null} if commit alerts are disabled
 * @param totalCommitAlerts the number of alerts of all commits of the merge request
 */
public record CommitAlertsInfo(@Nullable List<CommitAlerts> commitAlerts, int totalCommitAlerts) {
}
