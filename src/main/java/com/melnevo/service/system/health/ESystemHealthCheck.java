/*
 * Defines three system health checks as enum constants, each implementing performCheck against an
 * IndexLayer and returning a HealthCheckResult that pairs a status with a message. Each check
 * returns as soon as it finds a problem, so it yields exactly one result. The private error, warn
 * and ok helpers build results with CRITICAL, WARNING and OK status. The checks cover a stored
 * critical system state, usable disk space on monitored paths, and the license validity window.
 */
package com.melnevo.service.system.health;

import com.melnevo.index.monitoring.MonitoringDataUploadTrigger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.index.CriticalSystemStateIndex;
import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;

/** Health checks that are performed against the system. */
public enum ESystemHealthCheck {

	/**
	 * Checks if there has been a critical event that occurred previously and reports
     * it.
	 */
    CRITICAL_SYSTEM_STATE {

		@Override
		public HealthCheckResult performCheck(IndexLayer indexLayer) throws StorageException {
			CriticalSystemStateIndex index = indexLayer.openGlobalIndex(CriticalSystemStateIndex.class);
			CriticalSystemStateIndex.CriticalSystemStatus status = index.getStatus();
			// Any stored status counts as critical, whatever its type; only a null status yields
			// OK.
			if (status != null) {
				return error("Critical system state: " + status.getStatusType() + ". Check logs.");
			}
			return ok("No critical system event occurred");
		}
	},

	/** Checks if available disk space is above fixed thresholds. */
	DISK {
		@Override
		public HealthCheckResult performCheck(IndexLayer indexLayer) throws StorageException {
			try {
				PairList<String, Path> pathsToCheck = MonitoringDataUploadTrigger.getPathsToCheck(indexLayer);
				long criticalDiskLevelGigabytes = 1;
				long warningDiskLevelGigabytes = 2;

				// Every path is tested against the critical limit before any path is tested
				// against the warning limit. A critical path late in the list therefore still wins
				// over a warning on an earlier path.
				for (Path path : pathsToCheck.extractSecondList()) {
					if (limitExceeded(criticalDiskLevelGigabytes, path)) {
						return error(createDiskSpaceLowMessage(criticalDiskLevelGigabytes, path) + ". Scheduling mode "
								+ "was set to maintenance jobs only. Refer to System > Execution status to resume.");
					}
				}

				for (Path path : pathsToCheck.extractSecondList()) {
					if (limitExceeded(warningDiskLevelGigabytes, path)) {
						return warn(createDiskSpaceLowMessage(warningDiskLevelGigabytes, path));
					}
				}
			} catch (IOException e) {
				// I/O failures from resolving a path or looking up its file store are rethrown as
				// StorageException, the only checked exception the method declares.
				throw new StorageException(e);
			}
			return ok("Disk space is ok");
		}

		private String createDiskSpaceLowMessage(long criticalDiskLevelGigabytes, Path path) {
			return "Disk space for directory " + path + " is below " + criticalDiskLevelGigabytes + " GB";
		}

		// A missing path counts as not exceeded, and Files.exists guards toRealPath, which would
		// throw for a nonexistent path. The multiplication binds tighter than the shift, so 2 GB
		// gives 2 << 30 = 2147483648 bytes, and the result is true only when usable space is
		// strictly below that.
		private boolean limitExceeded(long criticalDiskLevelGigabytes, Path path) throws IOException {
			return Files.exists(path) && Files.exists(path.toRealPath()) && Files.getFileStore(path.toRealPath())
					.getUsableSpace() < criticalDiskLevelGigabytes * 1 << 30;
		}
	},

	/**
	 * Makes sure that there is a license available.
	 */
	LICENSE {
		@Override
		public HealthCheckResult performCheck(IndexLayer indexLayer) {
			License license = LicenseManager.getInstance().getLicense();
			// A null license is reported as critical here, before the date checks would
			// dereference it.
			if (license == null) {
				return error("No valid license found!");
			}

			Date now = DateUtils.getNow();
			if (now.before(license.getValidFrom())) {
				return error("License not yet valid!");
			}
			if (license.getValidTo().before(now)) {
				return error("License expired!");
			}

			// daysLeft is computed only after both window checks pass, so the license is valid at
			// this point.
			long daysLeft = DateUtils.diffDays(now, license.getValidTo());
			int daysLeftThreshold = 30;
			// With a threshold of 30, a license with 29 days left warns, while one with 30 or more
			// reports OK.
			if (daysLeft < daysLeftThreshold) {
				return warn("License will expire in less than " + daysLeft + " days");
			}

			return ok("Valid license found with " + daysLeft + " days left");
		}
	};

	/** Performs this health check and yields an {@link EHealthCheckStatus} and a description message. */
	public abstract HealthCheckResult performCheck(IndexLayer indexLayer) throws StorageException;

	private static HealthCheckResult error(String message) {
		return new HealthCheckResult(EHealthCheckStatus.CRITICAL, message);
	}

	private static HealthCheckResult warn(String message) {
		return new HealthCheckResult(EHealthCheckStatus.WARNING, message);
	}

	private static HealthCheckResult ok(String message) {
		return new HealthCheckResult(EHealthCheckStatus.OK, message);
	}

	/**
	 * The result of a health check.
	 *
	 * @param status  the status found by the check
	 * @param message the description of the status
	 */
	public record HealthCheckResult(EHealthCheckStatus status, String message) {
	}
}
