/*
 * Defines groups of system health metrics; each constant has a name prefix and its own
 * reportMetrics that reads from an IndexLayer and returns a list of name, comment and value
 * entries. The IMelnevoServiceInfo overload only forwards the service's index layer to the
 * per-constant method. Most entries use the two-argument entry constructor, which derives a
 * default comment from the name. The scheduler state supplies its own comment, which describes how
 * its enum value maps to a number.
 */
package com.melnevo.service.system.health;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import com.melnevo.core.migration.EMelnevoVersion;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import com.melnevo.core.runtime.impl.worker.EWorkerLane;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import com.melnevo.index.usage_data.EUserActivityPeriods;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserLastActivityIndex;
import com.melnevo.index.usage_data.CommitterDataCollector;
import com.melnevo.index.usage_data.UsageDataCollector;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.index.monitoring.prometheus.PrometheusMetricsUtils;
import com.melnevo.service.system.ExecutionStatusService;

import java.time.Duration;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DurationUtils;

/**
 * Different Groups of health metrics collected for Melnevo.
 */
public enum ESystemHealthMetric {
	/**
	 * Health metrics for workers.
	 */
	WORKERS("workers") {
		// Adds two entries per lane, "<lane name in lower case> count" and "<lane name in lower
		// case> load", so the list grows with the number of lanes.
		@Override
		public List<SystemHealthMetricEntry> reportMetrics(IndexLayer indexLayer) throws StorageException {
			List<SystemHealthMetricEntry> metrics = new ArrayList<>();
			for (EWorkerLane workerLane : EWorkerLane.values()) {
				metrics.add(new SystemHealthMetricEntry(workerLane.name().toLowerCase() + " count",
						HealthMetricsUtils.getWorkerCount(indexLayer, workerLane)));
				metrics.add(new SystemHealthMetricEntry(workerLane.name().toLowerCase() + " load",
						HealthMetricsUtils.getWorkerLoad(indexLayer, workerLane)));
			}
			return metrics;
		}
	},

	/**
	 * Health metrics for users.
	 */
	USERS("users") {
		@Override
		public List<SystemHealthMetricEntry> reportMetrics(IndexLayer indexLayer) throws StorageException {
			// Stays 0 when no license is installed, so the licensed count does not fail without
			// one.
			int licensedUsers = 0;
			if (LicenseManager.getInstance().getLicense() != null) {
				licensedUsers = LicenseManager.getInstance().getLicense().getNumUsers();
			}
			List<SystemHealthMetricEntry> metrics = new ArrayList<>();
			metrics.add(new SystemHealthMetricEntry("licensed", licensedUsers));
			metrics.add(new SystemHealthMetricEntry("enabled",
					indexLayer.openGlobalIndex(UserIndex.class).getEnabledUserCount()));

			// Timestamps of technical user names are fetched once and reused for every activity
			// window below.
			List<Long> lastActivityTimestamps =
					indexLayer.openGlobalIndex(UserLastActivityIndex.class).getLastActivityTimestamps(
							indexLayer.openGlobalIndex(UserIndex.class).getTechnicalUserNames()
					);
			// Windows are given as Duration, Period or DurationUtils constants; quarter is counted
			// as 90 days here.
			metrics.add(new SystemHealthMetricEntry("active.last-5-minutes",
					UsageDataCollector.calculateActiveUsers(Duration.ofMinutes(5), lastActivityTimestamps)));
			metrics.add(new SystemHealthMetricEntry("active.last-day",
					UsageDataCollector.calculateActiveUsers(Period.ofDays(1), lastActivityTimestamps)));
			metrics.add(new SystemHealthMetricEntry("active.last-month",
					UsageDataCollector.calculateActiveUsers(DurationUtils.ONE_MONTH, lastActivityTimestamps)));
			metrics.add(new SystemHealthMetricEntry("active.last-quarter",
					UsageDataCollector.calculateActiveUsers(Period.ofDays(90), lastActivityTimestamps)));
			metrics.add(new SystemHealthMetricEntry("active.last-180-days",
					UsageDataCollector.calculateActiveUsers(Period.ofDays(180), lastActivityTimestamps)));
			metrics.add(new SystemHealthMetricEntry("active.last-year",
					UsageDataCollector.calculateActiveUsers(DurationUtils.ONE_YEAR, lastActivityTimestamps)));
			return metrics;
		}
	},

	/**
	 * Health metrics for committers.
	 */
	COMMITTERS("committers") {
		@Override
		public List<SystemHealthMetricEntry> reportMetrics(IndexLayer indexLayer) throws StorageException {
			CommitterDataCollector index = new CommitterDataCollector(indexLayer);

			List<SystemHealthMetricEntry> metrics = new ArrayList<>();
			// These committer windows come from the activity period enum, the counts from the
			// repository logs, not from the user timestamps used above.
			metrics.add(new SystemHealthMetricEntry("last-day", index.getNumberOfCommitters(EUserActivityPeriods.LAST_DAY)));
			metrics.add(new SystemHealthMetricEntry("last-week", index.getNumberOfCommitters(EUserActivityPeriods.LAST_WEEK)));
			metrics.add(new SystemHealthMetricEntry("last-month", index.getNumberOfCommitters(EUserActivityPeriods.LAST_MONTH)));
			// The "last-quarter" entry is backed by the 90-day period, matching the user metric of
			// the same name.
			metrics.add(new SystemHealthMetricEntry("last-quarter",
					index.getNumberOfCommitters(EUserActivityPeriods.LAST_90DAYS)));
			metrics.add(new SystemHealthMetricEntry("last-180-days",
					index.getNumberOfCommitters(EUserActivityPeriods.LAST_180DAYS)));
			metrics.add(new SystemHealthMetricEntry("last-year", index.getNumberOfCommitters(EUserActivityPeriods.LAST_YEAR)));
			return metrics;
		}
	},

	/**
	 * Health metrics for projects.
	 */
	PROJECTS("projects") {
		@Override
		public List<SystemHealthMetricEntry> reportMetrics(IndexLayer indexLayer) throws StorageException {
			// The count is the size of the full project info list, with a single entry named
			// "count".
			int projectCount = indexLayer.openGlobalIndex(ProjectIndex.class).getAllProjectInfos().size();
			return List.of(new SystemHealthMetricEntry("count", projectCount));
		}
	},

	/**
	 * Health metric for the Melnevo version.
	 */
	VERSION("version") {

		@Override
		public List<SystemHealthMetricEntry> reportMetrics(IndexLayer indexLayer) {
			// The empty name leaves the metric identified by the group prefix alone; its default
			// comment becomes "metrics for : ".
			return List.of(
					new SystemHealthMetricEntry("", EMelnevoVersion.CURRENT_VERSION.toMetric())
			);
		}
	},

	/**
	 * The job queue length.
	 */
	JOB_QUEUE_SIZE("job_queue_size") {
		@Override
		public List<SystemHealthMetricEntry> reportMetrics(IndexLayer indexLayer) throws StorageException {
			ProjectIndex projectIndex = indexLayer.openProjectIndex();
			// Job counts are summed over every project returned by the project index, giving one
			// total and one delayed count.
			ExecutionStatusService.JobQueueCountWithDelayedJobs jobQueueCountWithDelayedJobs = ExecutionStatusService
					.getJobQueueSize(indexLayer, projectIndex.getAllProjectInfos());

			List<SystemHealthMetricEntry> metrics = new ArrayList<>();
			metrics.add(new SystemHealthMetricEntry("all", jobQueueCountWithDelayedJobs.numberOfAllJobs()));
			metrics.add(new SystemHealthMetricEntry("delayed", jobQueueCountWithDelayedJobs.numberOfDelayedJobs()));

			return metrics;
		}
	},

	/**
	 * Reports the scheduler state.
	 */
	SCHEDULER_STATE("scheduler_state") {
		@Override
		public List<SystemHealthMetricEntry> reportMetrics(IndexLayer indexLayer) throws StorageException {
			WorkerIndex workerIndex = indexLayer.openGlobalIndex(WorkerIndex.class);
			// The scheduling filter is read from the worker index at report time, so the value
			// reflects the current mode.
			ProjectSchedulingFilter projectSchedulingFilter = workerIndex.getSchedulingFilterAccess().get();
			ProjectSchedulingFilter.ESchedulingMode schedulingMode = projectSchedulingFilter.getSchedulingMode();
			// The value is the mode's ordinal, so reordering the scheduling mode constants changes
			// the reported numbers; the comment text explains the mapping from numbers to modes.
			return List.of(
					new SystemHealthMetricEntry("", "The state of the scheduler. " +
							PrometheusMetricsUtils.createCommentForEnumConversion(
									ProjectSchedulingFilter.ESchedulingMode.class), schedulingMode.ordinal()));
		}
	},

	/**
	 * Reports the days left until the license expires.
	 */
	LICENSE("license") {

		@Override
		public List<SystemHealthMetricEntry> reportMetrics(IndexLayer indexLayer) {
			// With no license installed the metric reports 0.0, the same value as a license with
			// no days left.
			License license = LicenseManager.getInstance().getLicense();
			double daysLeft;
			if (license == null) {
				daysLeft = 0.0;
			} else {
				daysLeft = license.daysLeft();
			}
			return List.of(new SystemHealthMetricEntry("expires", daysLeft));
		}
	};

	/**
	 * A prefix that is applied to all metrics in this group
	 */
	private final String namePrefix;

	/**
	 * Each constant passes its group prefix, e.g. "job_queue_size" for the queue length.
	 */
	ESystemHealthMetric(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public String getNamePrefix() {
		return namePrefix;
	}

	/**
	 * Produce system health metrics for the given IMelnevoServiceInfo.
	 */
	public List<SystemHealthMetricEntry> reportMetrics(IMelnevoServiceInfo serviceInfo) throws StorageException {
		// Forwards to the per-constant implementation using the service's index layer.
		return reportMetrics(serviceInfo.getIndexLayer());
	}

	/**
	 * Produce system health metrics for a given Melnevo setup.
	 */
	public abstract List<SystemHealthMetricEntry> reportMetrics(IndexLayer indexLayer) throws StorageException;

	/**
	 * A metric entry.
	 */
	public record SystemHealthMetricEntry(String name, String comment, double value) {

		/**
		 * A constructor that creates a sensible default comment.
		 */
		SystemHealthMetricEntry(String name, double value) {
			// The default comment repeats the name, e.g. "licensed" gives "metrics for licensed:
			// licensed".
			this(name, "metrics for " + name.toLowerCase() + ": " + name, value);
		}

	}
}
