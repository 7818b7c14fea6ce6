package com.melnevo.index.repository.sap.abapsystem.importer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Represents high-level information of released connector versions in Melnevo. Right now this class only contains the
 * release number of the SAP connector. This allows comparing the usage of different features depending on the
 * release of the connector.
 */
public final class SapConnectorVersion {

	/** Released versions consist of a "v" followed by a four-digit release number. */
	private static final Pattern RELEASED_VERSION_PATTERN = Pattern.compile("v(\\d{4})");

	/** Unrecognized development versions will always be treated as the latest version. */
	private static final String DEVELOPMENT_VERSION = "vDEV";

	/**
	 * Development builds get the largest possible release, so they are never older than any
	 * released version.
	 */
	private static final int DEVELOPMENT_RELEASE = Integer.MAX_VALUE;

	/** The connector release that introduced the REST API documentation endpoint. */
	public static final SapConnectorVersion FIRST_CONNECTOR_RELEASE_WITH_DOCUMENTATION_ENDPOINT = new SapConnectorVersion(
			"v2606");

	/** The release version sent by the connector. */
	private final @Nullable Integer release;

	/**
	 * Unparsable versions are kept as a null release instead of failing construction.
	 */
	public SapConnectorVersion(String connectorVersion) {
		this.release = parseRelease(connectorVersion);
	}

	private static @Nullable Integer parseRelease(String connectorVersion) {
		// The development marker is matched case-insensitively, e.g. "vdev" counts too.
		if (DEVELOPMENT_VERSION.equalsIgnoreCase(connectorVersion)) {
			return DEVELOPMENT_RELEASE;
		}
		Matcher matcher = RELEASED_VERSION_PATTERN.matcher(connectorVersion);
		// The whole string must match, so "v2606-beta" or "v123" give a null release.
		if (!matcher.matches()) {
			return null;
		}
		// Four digits always fit in an int, so parsing cannot overflow, e.g. "v2606" gives 2606.
		return Integer.parseInt(matcher.group(1));
	}

	/**
	 * Returns true if this SapConnectorVersion represents an older version than the passed version. If either the
	 * received connector version or the passed version could not be parsed, this method returns false.
	 */
	public boolean isOlderThan(SapConnectorVersion other) {
		// Unknown versions are never reported as older, so feature checks treat them as new
		// enough.
		if (this.release == null || other.release == null) {
			return false;
		}
		return this.release < other.release;
	}

}
