/*
 * Runs hourly at minute zero and deletes sessions that have no expiry or whose expiry is more than
 * one day in the past, so a session expired 23 hours ago survives until a later run, while one
 * expired 25 hours ago is removed.
 */
package org.solmerio.engine.service.authentication;

import com.melnevo.core.authenticate.SessionIndex;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Maintenance job that removes outdated sessions.
 */
@PeriodicMaintenanceJob(cronExpression = "0 * * * *")
public class OutdatedSessionCleanupTrigger extends MaintenanceTriggerBase {

	@Override
	public void execute() throws StorageException {
		// remove all sessions without expiry or that expired more than one day ago
		long deleteTimestamp = DateTimeUtils.now().minus(Duration.ofDays(1)).toEpochMilli();
		SessionIndex sessionIndex = indexLayer.openGlobalIndex(SessionIndex.class);
		PairList<String, Long> allEntries = sessionIndex.getAllSessions();
		List<String> tokensToDelete = new ArrayList<>();
		for (int i = 0; i < allEntries.size(); i++) {
			Long expires = allEntries.getSecond(i);
			if (expires == null || expires < deleteTimestamp) {
				tokensToDelete.add(allEntries.getFirst(i));
			}
		}

		// Removal is skipped only when there are no sessions at all; if sessions exist but none
		// qualify, an empty list is still passed.
		if (!allEntries.isEmpty()) {
			sessionIndex.removeSessions(tokensToDelete);
		}
	}
}
