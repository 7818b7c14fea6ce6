package org.solmerio.engine.index.system_info;

import java.util.ArrayList;
import java.util.List;

import oshi.software.os.OperatingSystem;

/**
 * System information fragment for information about the operating system (e.g.
 * vendor, name and version information).
 */
public class OperatingSystemInfoFragment extends SystemInfoFragmentBase {

	/** The serial version UID. */
	private static final long serialVersionUID = 1;

	/** Operating system vendor. */
	private final String vendor;

	/** Operating system family. */
	private final String name;

	/** Operating system version descriptor. */
	private final String version;

	/** Constructor. */
	public OperatingSystemInfoFragment(OperatingSystem os) {
		vendor = os.getManufacturer();
		name = os.getFamily();
		version = os.getVersionInfo().toString();
	}

	/** {@inheritDoc} */
	@Override
	public String getFragmentCaption() {
		return "Operating System";
	}

	/** {@inheritDoc} */
	@Override
	public long getUpdateIntervalMillis() {
		// Operating system data is gathered once at startup and never refreshed.
		return Long.MAX_VALUE;
	}

	/** {@inheritDoc} */
	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> result = new ArrayList<>();
		result.add(new SystemInfoEntry("Vendor", vendor));
		result.add(new SystemInfoEntry("Name", name));
		result.add(new SystemInfoEntry("Version", version));
		return result;
	}

	/** Returns a human-readable description. */
	public String getDescription() {
		return vendor + " " + name + " " + version;
	}
}
