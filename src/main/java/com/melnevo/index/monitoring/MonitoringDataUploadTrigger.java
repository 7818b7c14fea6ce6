/*
 * Gathers host and job metrics and uploads them as checksummed JSON on a schedule. execute checks
 * the feature toggle, the triggering option and shadow mode, then hands off to
 * buildMonitoringInfoJson. That method creates a MonitoringInfo keyed by the instance id, and the
 * insert methods add available RAM, usable disk space per path, and the longest job duration to
 * it. The object is serialized only after every metric has been added. A failure in the RAM or
 * disk collection is logged and only drops that metric, while a StorageException from the storage
 * calls propagates to the caller.
 */
package com.melnevo.index.monitoring;

import com.melnevo.core.options.InstanceIdOption;
import com.melnevo.index.usage_data.InstanceInformationCollectionUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.ShadowModeOption;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.run.worker.WorkerClusterStatus;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

import oshi.SystemInfo;

/**
 * Collects information and sends the data to the monitoring server on a scheduled basis.
 */
public class MonitoringDataUploadTrigger extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * URL under which the actual information is sent to for collection.
	 */
	public static final String TARGET_URL = "https://monitoring.example/";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() throws StorageException {
		// The toggle is checked before any storage is opened, so a disabled feature costs only a
		// log line.
		if (!EFeatureToggle.ENABLE_MONITORING_UPLOAD.isEnabled()) {
			LOGGER.warn("Attempting to run monitoring upload although feature is diabled!");
			return;
		}

		MonitoringReportingOption option = getTriggeringOption(MonitoringReportingOption.class);
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();

		// A null option means this run was not triggered by a MonitoringReportingOption, and
		// shadow mode suppresses uploads, so both cases end without building or sending anything.
		if (option == null || ShadowModeOption.isShadowModeEnabled(globalStorageSystem)) {
			return;
		}

		String json = buildMonitoringInfoJson(indexLayer);
		InstanceInformationCollectionUtils.sendJsonData(json, "monitoring", TARGET_URL);
	}

	/**
	 * Builds the JSON string with all monitoring information.
	 */
	public static String buildMonitoringInfoJson(StorageLayer storageLayer) throws StorageException {
		ServerOptionIndex serverOptions = IndexUtils.openServerOptionIndex(storageLayer.openGlobalStorageSystem());
		String id = InstanceIdOption.getId(serverOptions);
		MonitoringInfo monitoringInfo = new MonitoringInfo(id);
		insertMonitoringMetrics(monitoringInfo, storageLayer);
		// The checksum is computed over the fully serialized JSON, so every metric must be
		// inserted before this call.
		return InstanceInformationCollectionUtils.insertCheckSum(JsonUtils.serializeToJSON(monitoringInfo));
	}

	/**
	 * Inserts monitoring metrics into the object to be uploaded.
	 */
	private static void insertMonitoringMetrics(MonitoringInfo monitoringInfo, StorageLayer storageLayer)
			throws StorageException {
		insertFreeRam(monitoringInfo);
		insertAvailableDiskSpace(monitoringInfo, storageLayer);
		insertJobDuration(monitoringInfo, storageLayer);
	}

	/**
	 * Inserts information on available system RAM.
	 */
	private static void insertFreeRam(MonitoringInfo monitoringInfo) {
		// Throwable is caught, not just Exception, so even an Error raised while reading hardware
		// memory only omits this metric and leaves the rest of the report intact.
		try {
			SystemInfo systemInfo = new SystemInfo();
			long freeRam = systemInfo.getHardware().getMemory().getAvailable();

			// Available bytes to MB
			monitoringInfo.addMetric("ram.available-mb", freeRam / 1048576.0);
		} catch (Throwable t) {
			LOGGER.error("Failed to collect available RAM information: " + t.getMessage(), t);
		}
	}

	/**
	 * Inserts information about available disk space for paths relevant to an index deployment.
	 */
	private static void insertAvailableDiskSpace(MonitoringInfo monitoringInfo, StorageLayer storageLayer)
			throws StorageException {
		getPathsToCheck(storageLayer).forEach((role, path) -> {
			try {
				// Paths that do not exist are skipped silently, and toRealPath resolves symbolic
				// links so the file store of the link target is measured.
				if (Files.exists(path) && Files.exists(path.toRealPath())) {
					// Usable bytes are divided into gigabytes, so 2147483648 usable bytes gives
					// 2.0.
					monitoringInfo.addMetric("disk." + role + ".available-gb",
							Files.getFileStore(path.toRealPath()).getUsableSpace() / 1073741824.0);
				}
			} catch (IOException e) {
				// Catching inside the lambda lets one unreadable path be logged while the
				// remaining paths are still measured.
				LOGGER.error("Skipped data collectiong for path: " + path + ": " + e.getMessage(), e);
			}
		});
	}

	/**
	 * Inserts the duration of the longest-running job of the worker threads.
	 */
	private static void insertJobDuration(MonitoringInfo monitoringInfo, StorageLayer storageLayer)
			throws StorageException {
		// Long.MAX_VALUE is the starting value so that any real thread start timestamp replaces it
		// through Math.min.
		long earliestJobExecutionStart = Long.MAX_VALUE;
		List<WorkerClusterStatus> workerClusterStatuses = storageLayer.openGlobalIndex(WorkerIndex.class, null)
				.getWorkerClusterStatusAccess().listAll();
		for (WorkerClusterStatus workerClusterStatus : workerClusterStatuses) {
			for (WorkerClusterStatus.WorkerThreadStatus threadStatus : workerClusterStatus.getThreadStatuses()) {
				earliestJobExecutionStart = Math.min(earliestJobExecutionStart, threadStatus.getStartTimestamp());
			}
		}

		// With no thread statuses the start stays Long.MAX_VALUE, the difference is hugely
		// negative and is clamped to 0, giving 0.0 seconds. A start timestamp in the future is
		// clamped to 0 in the same way.
		long duration = Math.max(0, System.currentTimeMillis() - earliestJobExecutionStart);
		monitoringInfo.addMetric("job.max-duration-seconds", duration / 1000.0);
	}

	/**
	 * Returns the installation, storage and working directories, each with its role name.
	 */
	public static PairList<String, Path> getPathsToCheck(StorageLayer storageLayer) throws StorageException {
		PairList<String, Path> pathsToCheck = new PairList<>();
		// The installation directory is taken as the process's current working directory, resolved
		// relative to where the JVM was started.
		pathsToCheck.add("installation", Paths.get("."));

		storageLayer.getStorageDirectory()
				.ifPresent(directory -> pathsToCheck.add("storage", directory.toPath()));

		String workingDirectory = MelnevoWorkingDirectoryOption.getWorkingDirectory(storageLayer, null);
		// The working directory is optional, and when it is not configured the result holds only
		// the installation and, if present, the storage entry.
		if (workingDirectory != null) {
			pathsToCheck.add("working", Paths.get(workingDirectory));
		}
		return pathsToCheck;
	}
}
