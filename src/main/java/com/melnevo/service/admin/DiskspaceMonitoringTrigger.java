/*
 * Every five minutes, as set by the cron expression, checks disk health and, when it reports
 * CRITICAL, switches the global scheduler to maintenance-only mode with a reason text. This class
 * only ever sets that mode and never switches it back.
 */
package com.melnevo.service.admin;

import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerResourceCost;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import com.melnevo.service.system.health.EHealthCheckStatus;
import com.melnevo.service.system.health.ESystemHealthCheck;

@PeriodicMaintenanceJob(cronExpression = "*/5 * * * *")
public class DiskspaceMonitoringTrigger extends MaintenanceTriggerBase {

	@Override
	public void execute() throws Exception {
		// Any status other than CRITICAL leaves the scheduler mode untouched.
		if (ESystemHealthCheck.DISK.performCheck(indexLayer).status() == EHealthCheckStatus.CRITICAL) {
			ProjectSchedulingFilter.setSchedulerMode(ProjectSchedulingFilter.ESchedulingMode.MAINTENANCE_ONLY,
					indexLayer.openGlobalStorageSystem(), "Disk space is critically low");
		}
	}

	@Override
	public ETriggerResourceCost getResourceCost() {
		return ETriggerResourceCost.LIGHT;
	}

}
