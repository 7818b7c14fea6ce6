package com.melnevo.index.merge_request.webhook_health;

import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.ShadowModeOption;

/** Decides whether data about the health of the webhooks of code collaboration platforms is recorded. */
public class WebhookHealthMonitoringUtils {

	private WebhookHealthMonitoringUtils() {
		// static utility
	}

	/** Returns whether webhook health data is recorded, which is not the case while shadow mode is enabled. */
	public static boolean shouldRecordWebhookHealthData(ServerOptionIndex serverOptionIndex) throws StorageException {
		return !ShadowModeOption.isShadowModeEnabled(serverOptionIndex);
	}
}
