package org.solmerio.engine.index.system_info;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.ByteUnit;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;

/**
 * Keeps CPU and RAM load and free space information.
 */
public class SystemLoadFragment extends SystemInfoFragmentBase {

	/** The serial version UID. */
	private static final long serialVersionUID = 1;

	/** How long the CPU load is measured. */
	private static final long CPU_LOAD_MEASUREMENT_MILLIS = 500;

	/** Update interval in milliseconds. */
	private final long updateInterval;

	/** Description of the installed CPU. */
	private final String cpuDescription;

	/** Number of logical CPU cores. */
	private final int cpuCoreCount;

	/** The current CPU load of all installed cores together, as a fraction. */
	private final double cpuLoad;

	/** The installed RAM in MB. */
	private final long ramInstalledMB;

	/** The used RAM in MB. */
	private final long ramUsedMB;

	/** The working directory. */
	private final String workingDirectory;

	/** The free space of the working directory disk partition in MB. */
	private final long workingDirectoryFreeMB;

	/** The storage directory, or null if none is given. */
	private final String storageDirectory;

	/** The free storage directory disk partition size in MB. */
	private final long storageDirectoryFreeMB;

	/** The size of the storage directory in MB. */
	private final long storageDirectoryMB;

	/** Constructor. */
	public SystemLoadFragment(SystemInfo systemInfo, Optional<File> storageDirectory,
			ServerOptionIndex serverOptionIndex, long updateInterval) throws StorageException, IOException {
		this.updateInterval = updateInterval;

		CentralProcessor cpuInfo = systemInfo.getHardware().getProcessor();
		cpuDescription = cpuInfo.getProcessorIdentifier().getName();
		cpuCoreCount = cpuInfo.getLogicalProcessorCount();
		// A fraction between 0 and 1 for all cores together; it is scaled to percent only when
		// converted to entries.
		cpuLoad = cpuInfo.getSystemCpuLoad(CPU_LOAD_MEASUREMENT_MILLIS);

		ramInstalledMB = byteToMegabyte(systemInfo.getHardware().getMemory().getTotal());
		// Used RAM is installed minus available, each truncated to whole MB separately.
		ramUsedMB = ramInstalledMB - byteToMegabyte(systemInfo.getHardware().getMemory().getAvailable());

		this.workingDirectory = MelnevoWorkingDirectoryOption.getWorkingDirectory(serverOptionIndex);
		// Free space may come from a parent directory, since determineFreeSpaceMB walks up until
		// an existing path is found.
		this.workingDirectoryFreeMB = determineFreeSpaceMB(new File(workingDirectory));

		if (storageDirectory.isPresent()) {
			this.storageDirectory = storageDirectory.get().getAbsolutePath();
			this.storageDirectoryFreeMB = determineFreeSpaceMB(storageDirectory.get());
			this.storageDirectoryMB = getDirectorySizeMB(storageDirectory.get());
		} else {
			// Null here is the marker convertToKeyValuePairs checks to omit all storage entries.
			this.storageDirectory = null;
			this.storageDirectoryFreeMB = 0;
			this.storageDirectoryMB = 0;
		}
	}

	/** Computes the total size (in MB) of a given folder, including subdirectories. */
	private static long getDirectorySizeMB(File folder) {
		// Walks the whole tree on every update, so cost grows with the number of files in the
		// storage directory.
		try (Stream<Path> paths = Files.walk(Paths.get(folder.getAbsolutePath()))) {
			return paths.map(Path::toFile).filter(File::isFile).mapToLong(File::length).sum() / (1024 * 1024);
		} catch (IOException | UncheckedIOException e) {
			LogManager.getLogger().error("Error computing size of folder " + folder + ": " + e.getMessage(), e);
			// A read error reports size 0 rather than failing the whole fragment.
			return 0;
		}
	}

	/** Returns free disk space of given file or directory in MB. */
	private static long determineFreeSpaceMB(File file) throws IOException {
		File currentFile = file;
		// Walks up to the nearest existing ancestor so a directory not yet created still reports
		// the free space of the partition it would live on; returns 0 if no ancestor exists.
		while (currentFile != null) {
			if (Files.exists(currentFile.toPath())) {
				return byteToMegabyte(Files.getFileStore(currentFile.toPath()).getUsableSpace());
			}
			currentFile = currentFile.getParentFile();
		}
		return 0;
	}

	/** Converts byte to megabyte. */
	private static long byteToMegabyte(long bytes) {
		return bytes / (1024 * 1024);
	}

	/** {@inheritDoc} */
	@Override
	public String getFragmentCaption() {
		return "System Load and Free Space";
	}

	/** {@inheritDoc} */
	@Override
	public int getFragmentOrder() {
		return 5;
	}

	/** {@inheritDoc} */
	@Override
	public long getUpdateIntervalMillis() {
		return updateInterval;
	}

	/** {@inheritDoc} */
	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> result = new ArrayList<>();
		result.add(new SystemInfoEntry("CPU", cpuDescription));
		result.add(new SystemInfoEntry("CPU logical cores", cpuCoreCount));
		// The CPU fraction is scaled to percent, e.g. 0.375 shows as "37.5 %".
		result.add(new SystemInfoEntry("CPU load", SystemInfoEntry.FORMAT.format(100 * cpuLoad) + " %", 100 * cpuLoad));
		result.add(new SystemInfoEntry("RAM installed", convertMBtoGB(ramInstalledMB), ramInstalledMB));
		result.add(new SystemInfoEntry("RAM used", convertMBtoGB(ramUsedMB), ramUsedMB));
		// Math.max guards against division by zero when installed RAM rounds down to 0 MB.
		double ramUsage = 100.0 * ramUsedMB / Math.max(1, ramInstalledMB);
		result.add(new SystemInfoEntry("RAM usage", SystemInfoEntry.FORMAT.format(ramUsage) + " %", ramUsage));
		result.add(new SystemInfoEntry("Working directory", workingDirectory));
		result.add(new SystemInfoEntry("Working directory free space", convertMBtoGB(workingDirectoryFreeMB), workingDirectoryFreeMB));
		if (storageDirectory != null) {
			result.add(new SystemInfoEntry("Storage directory", storageDirectory));
			// No numeric value is passed here, so the storage size has no numeric value.
			result.add(new SystemInfoEntry("Storage directory size", convertMBtoGB(storageDirectoryMB)));
			result.add(new SystemInfoEntry("Storage directory free space", convertMBtoGB(storageDirectoryFreeMB),
					storageDirectoryFreeMB));
		}
		return result;
	}

	/** Formats the value (in the given unit) in megabyte. */
	public static String convertToMB(long value, ByteUnit unit) {
		return SystemInfoEntry.FORMAT.format(unit.toMebiBytes(value)) + " MB";
	}

	/** Formats value (in megabyte) converted to gigabyte. */
	public static String convertMBtoGB(double value) {
		// Divides by 1024, e.g. 1536 MB formats as "1.5 GB" with at most one fraction digit.
		return SystemInfoEntry.FORMAT.format(value / 1024) + " GB";
	}
}
