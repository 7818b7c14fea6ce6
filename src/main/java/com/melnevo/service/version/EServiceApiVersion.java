package com.melnevo.service.version;

/**
 * The versions of the service API that the server answers, numbered as the IDE clients compare them (major * 10 +
 * minor).
 */
public enum EServiceApiVersion {

	/** The oldest version the server still answers, spoken by the oldest IDE client (6.0). */
	MIN_SUPPORTED_VERSION(60),

	/** The version of this server, spoken by the newest IDE client (7.1). */
	CURRENT_VERSION(71);

	/** The version number. */
	private final int versionNumber;

	EServiceApiVersion(int versionNumber) {
		this.versionNumber = versionNumber;
	}

	/** Returns the version number (major * 10 + minor). */
	public int getVersionNumber() {
		return versionNumber;
	}
}
