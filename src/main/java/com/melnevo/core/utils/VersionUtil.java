package com.melnevo.core.utils;

import com.melnevo.core.migration.EMelnevoVersion;

import org.solmerio.lib.commons.string.StringUtils;

/** Information about the version of this build. */
public final class VersionUtil {

	private VersionUtil() {
		// static only
	}

	/** Returns the version, e.g. "2026.8.0". */
	public static String getMelnevoVersion() {
		return EMelnevoVersion.CURRENT_VERSION.toString();
	}

	/**
	 * Returns the version with the details of the build, if the jar states them (implementation version of its
	 * manifest), e.g. "2026.8.0 (build 1.0.0-42)".
	 */
	public static String readMelnevoVersionDetails() {
		String version = getMelnevoVersion();
		Package buildPackage = VersionUtil.class.getPackage();
		String implementationVersion = buildPackage == null ? null : buildPackage.getImplementationVersion();
		if (StringUtils.isEmpty(implementationVersion)) {
			return version;
		}
		return version + " (build " + implementationVersion + ")";
	}
}
