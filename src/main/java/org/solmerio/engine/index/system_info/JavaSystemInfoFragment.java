package org.solmerio.engine.index.system_info;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * System information fragment for Java specific settings.
 */
public class JavaSystemInfoFragment extends SystemInfoFragmentBase {

	/** The serial version UID. */
	private static final long serialVersionUID = 1;

	/** Vendor, name and version of the VM. */
	private final String description;

	/** Version. */
	private final String version;

	/** Java installation directory. */
	private final String javaHome;

	/** VM arguments. */
	private final String vmArguments;

	/** The user name as returned by the operating system. */
	private final String userName;

	/** The working directory of the java process. */
	private final String workingDirectory;

	/** The default charset used by the java process. */
	private final String defaultCharset;

	/** The maximum available memory for the JVM in MB. */
	private final long totalMemory;

	/** Used memory in MB. */
	private final long usedMemory;

	/** Used memory in percent. */
	private final double usedMemoryPercent;

	/** Constructor. */
	public JavaSystemInfoFragment() {
		RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
		description = mxBean.getVmVendor() + " " + mxBean.getVmName() + " " + mxBean.getVmVersion();

		version = System.getProperty("java.version");
		javaHome = System.getProperty("java.home");
		vmArguments = StringUtils.concat(ManagementFactory.getRuntimeMXBean().getInputArguments(), " ");
		userName = System.getProperty("user.name");
		workingDirectory = System.getProperty("user.dir");
		defaultCharset = Charset.defaultCharset().name();

		Runtime runtime = Runtime.getRuntime();
		// Uses the maximum heap the JVM may grow to, not the currently reserved heap, as the
		// total.
		totalMemory = byteToMegabyte(runtime.maxMemory());
		// Free memory is relative to the currently reserved heap, so the used value is the
		// reserved heap minus the free memory.
		long freeMemory = byteToMegabyte(runtime.freeMemory());
		usedMemory = byteToMegabyte(runtime.totalMemory()) - freeMemory;
		// Floating-point division, so a total of 0 MB yields NaN or Infinity rather than an
		// exception.
		usedMemoryPercent = (100.0 * usedMemory) / totalMemory;
	}

	/** Converts byte to megabyte. */
	public static long byteToMegabyte(long bytes) {
		// Integer division truncates, e.g. 1,572,864 bytes give 1 MB rather than 1.5.
		return bytes / (1024 * 1024);
	}

	/** Returns a String of the most important Java information like the version. */
	public String toJavaInfo() {
		StringBuilder builder = new StringBuilder();
		builder.append("JVM Version: ").append(version).append("\n");
		builder.append("JVM name: ").append(description).append("\n");
		builder.append("Installation directory: ").append(javaHome).append("\n");
		return builder.toString();
	}

	/** {@inheritDoc} */
	@Override
	public String getFragmentCaption() {
		return "Java VM";
	}

	/** {@inheritDoc} */
	@Override
	public long getUpdateIntervalMillis() {
		// Java settings do not change while the process runs, so this fragment is effectively
		// never refreshed.
		return Long.MAX_VALUE;
	}

	/** {@inheritDoc} */
	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> result = new ArrayList<>();
		result.add(new SystemInfoEntry("JVM version", version));
		result.add(new SystemInfoEntry("JVM name", description));
		result.add(new SystemInfoEntry("Installation directory", javaHome));
		result.add(new SystemInfoEntry("JVM arguments", vmArguments));
		result.add(new SystemInfoEntry("User name", userName));
		result.add(new SystemInfoEntry("JVM working directory", workingDirectory));
		result.add(new SystemInfoEntry("Default charset", defaultCharset));
		result.add(new SystemInfoEntry("Total memory", SystemLoadFragment.convertMBtoGB(totalMemory)));
		result.add(new SystemInfoEntry("Used memory",
				SystemLoadFragment.convertMBtoGB(usedMemory) + " (" + SystemInfoEntry.FORMAT.format(usedMemoryPercent)
						+ " %)",
				usedMemoryPercent));
		return result;
	}

	/** Returns the JVM name and version. */
	public String getJvmNameAndVersion() {
		return description + " " + version;
	}
}
