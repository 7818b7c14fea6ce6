package org.solmerio.engine.index.system_info;

import java.io.File;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;

import oshi.SystemInfo;

/**
 * Collector for system information.
 */
public class SystemInfoCollector {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Update every 60 seconds. */
	private static final long UPDATE_PERIOD_MILLIS = 60 * 1000;

	/** The index storing the system information fragments. */
	private final SystemInfoIndex systemInfoIndex;

	/** The directory to obtain details about disk space. */
	private final Optional<File> storageDirectory;

	/** The server options, used to determine the working directory. */
	private final ServerOptionIndex serverOptionIndex;

	/** Provides access to system APIs, such as hardware information. */
	private SystemInfo systemInfo;

	/**
	 * Creates a new {@link SystemInfoCollector} for the given storage directory (null if the storage is not on the
	 * local disk). The fragments read all they need from the given indexes, so the index layer is not used.
	 */
	public SystemInfoCollector(ServerOptionIndex serverOptionIndex, SystemInfoIndex systemInfoIndex,
			IndexLayer indexLayer, @Nullable File storageDirectory) {
		this(serverOptionIndex, systemInfoIndex, Optional.ofNullable(storageDirectory));
	}

	/** Creates a new {@link SystemInfoCollector}. */
	public SystemInfoCollector(ServerOptionIndex serverOptionIndex, SystemInfoIndex systemInfoIndex,
			Optional<File> storageDirectory) {

		this.serverOptionIndex = serverOptionIndex;
		this.storageDirectory = storageDirectory;
		this.systemInfoIndex = systemInfoIndex;

		// Catches Throwable because native hardware access can fail with errors, not only
		// exceptions; a failure here leaves systemInfo possibly null, which then makes each timer
		// run fail and log.
		try {
			systemInfo = new SystemInfo();
			insertOneTimeInfoFragments(systemInfo);
		} catch (Throwable t) {
			LOGGER.error("Failed to obtain information from OSHI library: " + t.getMessage(), t);
		}
	}

	/**
	 * Insert one-time {@link SystemInfoFragmentBase}s such as for the Java and
	 * operating system information.
	 */
	private void insertOneTimeInfoFragments(SystemInfo systemInfo) throws StorageException {
		systemInfoIndex.insertFragment(new JavaSystemInfoFragment());
		systemInfoIndex.insertFragment(new OperatingSystemInfoFragment(systemInfo.getOperatingSystem()));
	}

	/** Start collecting system information. */
	public void start() {
		// A daemon thread, so the timer never keeps the JVM alive on shutdown.
		Timer timer = new Timer(getClass().getSimpleName(), true);
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Any failure is caught and logged, because an exception escaping run() would
				// cancel the timer and stop all later updates.
				try {
					insertFragment(
							new SystemLoadFragment(systemInfo, storageDirectory, serverOptionIndex, UPDATE_PERIOD_MILLIS));
				} catch (Throwable t) {
					LOGGER.error("Exception while using OSHI library: " + t.getMessage(), t);
				}
			}
		}, 0, UPDATE_PERIOD_MILLIS);
	}

	/** Reports given information fragment. */
	public void insertFragment(SystemInfoFragmentBase fragment) throws StorageException {
		systemInfoIndex.insertFragment(fragment);
	}
}
