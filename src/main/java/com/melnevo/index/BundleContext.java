package com.melnevo.index;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;

import org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Entry point of the index bundle for registering the maintenance triggers that run periodically, see
 * {@link PeriodicMaintenanceJobRegistry}.
 */
public final class BundleContext {

	/** Schedule of jobs that run once an hour (at the full hour). */
	public static final String HOURLY_CRON_EXPRESSION = "0 * * * *";

	private BundleContext() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Registers the trigger to run as maintenance job every hour. */
	public static void registerHourlyMaintenanceTrigger(Class<? extends PrivilegedTriggerBase> triggerClass) {
		PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger(HOURLY_CRON_EXPRESSION, triggerClass);
	}

	/** Registers the trigger to run as maintenance job once a day (at night). */
	public static void registerDailyMaintenanceTrigger(Class<? extends PrivilegedTriggerBase> triggerClass) {
		PeriodicMaintenanceJobRegistry.getInstance()
				.addScheduledTrigger(PeriodicMaintenanceJobRegistry.DAILY_CRON_EXPRESSION, triggerClass);
	}
}
