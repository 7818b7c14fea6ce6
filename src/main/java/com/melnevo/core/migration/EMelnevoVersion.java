package com.melnevo.core.migration;

import java.util.Optional;

import org.solmerio.lib.commons.version.Version;

/**
 * The released versions of Melnevo that matter for the public REST API (in which version an endpoint appeared or was
 * deprecated), oldest first; new versions must be appended. The last one is the current version.
 */
public enum EMelnevoVersion {

	/** Version 1.0.0. */
	VERSION_1_0_0(1, 0, 0),

	/** Version 5.2.0. */
	VERSION_5_2_0(5, 2, 0),

	/** Version 5.3.0. */
	VERSION_5_3_0(5, 3, 0),

	/** Version 5.5.1. */
	VERSION_5_5_1(5, 5, 1),

	/** Version 5.6.0. */
	VERSION_5_6_0(5, 6, 0),

	/** Version 5.6.4. */
	VERSION_5_6_4(5, 6, 4),

	/** Version 5.7.0. */
	VERSION_5_7_0(5, 7, 0),

	/** Version 5.8.0. */
	VERSION_5_8_0(5, 8, 0),

	/** Version 5.9.0. */
	VERSION_5_9_0(5, 9, 0),

	/** Version 5.9.6. */
	VERSION_5_9_6(5, 9, 6),

	/** Version 5.9.10. */
	VERSION_5_9_10(5, 9, 10),

	/** Version 6.0.0. */
	VERSION_6_0_0(6, 0, 0),

	/** Version 6.1.0. */
	VERSION_6_1_0(6, 1, 0),

	/** Version 6.5.0. */
	VERSION_6_5_0(6, 5, 0),

	/** Version 7.1.0. */
	VERSION_7_1_0(7, 1, 0),

	/** Version 7.6.0. */
	VERSION_7_6_0(7, 6, 0),

	/** Version 7.8.0. */
	VERSION_7_8_0(7, 8, 0),

	/** Version 8.5.0. */
	VERSION_8_5_0(8, 5, 0),

	/** Version 8.7.0. */
	VERSION_8_7_0(8, 7, 0),

	/** Version 8.9.8. */
	VERSION_8_9_8(8, 9, 8),

	/** Version 9.1.0. */
	VERSION_9_1_0(9, 1, 0),

	/** Version 9.9.0. */
	VERSION_9_9_0(9, 9, 0),

	/** Version 2024.7.0. */
	VERSION_2024_7_0(2024, 7, 0),

	/** Version 2024.8.0. */
	VERSION_2024_8_0(2024, 8, 0),

	/** Version 2025.5.0. */
	VERSION_2025_5_0(2025, 5, 0),

	/** Version 2025.6.0. */
	VERSION_2025_6_0(2025, 6, 0),

	/** Version 2025.8.0. */
	VERSION_2025_8_0(2025, 8, 0),

	/** Version 2025.9.0. */
	VERSION_2025_9_0(2025, 9, 0),

	/** Version 2026.2.0. */
	VERSION_2026_2_0(2026, 2, 0),

	/** Version 2026.5.0. */
	VERSION_2026_5_0(2026, 5, 0),

	/** Version 2026.6.0. */
	VERSION_2026_6_0(2026, 6, 0),

	/** Version 2026.7.0. */
	VERSION_2026_7_0(2026, 7, 0),

	/** Version 2026.8.0. */
	VERSION_2026_8_0(2026, 8, 0);

	/** The version of this build. */
	public static final EMelnevoVersion CURRENT_VERSION = values()[values().length - 1];

	/**
	 * The oldest API version still served: endpoints deprecated before it are disabled unless the feature toggle for
	 * deprecated APIs is on. The public API is versioned since 5.2, so all versioned endpoints are served.
	 */
	public static final EMelnevoVersion MIN_SUPPORTED_API_VERSION = VERSION_5_2_0;

	private final int major;

	private final int minor;

	private final int patch;

	EMelnevoVersion(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	/** Returns the major version (e.g. 2026). */
	public int getMajor() {
		return major;
	}

	/** Returns the minor version. */
	public int getMinor() {
		return minor;
	}

	/** Returns the patch version. */
	public int getPatch() {
		return patch;
	}

	/** Returns the next version, if any. */
	public Optional<EMelnevoVersion> next() {
		if (ordinal() + 1 >= values().length) {
			return Optional.empty();
		}
		return Optional.of(values()[ordinal() + 1]);
	}

	/** Returns the version as {@link Version}. */
	public Version toVersionObject() {
		return new Version(major, minor, patch);
	}

	/**
	 * Returns the version as number for monitoring, with two digits each for minor and patch version, e.g. 2026.0801
	 * for 2026.8.1.
	 */
	public double toMetric() {
		return major + minor / 100.0 + patch / 10000.0;
	}

	/** Returns the version without patch, e.g. "2026.8". */
	public String toStringHiddenPatch() {
		return major + "." + minor;
	}

	/** Returns the version, e.g. "2026.8.0". */
	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}
}
