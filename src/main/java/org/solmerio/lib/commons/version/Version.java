package org.solmerio.lib.commons.version;

import java.io.Serial;
import java.io.Serializable;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.error.FormatException;

/** A version of the form major.minor.patch, compared numerically part by part. */
public final class Version implements Comparable<Version>, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Pattern of a version string: one to three numbers separated by dots, optionally with "v" before. */
	private static final Pattern VERSION_PATTERN = Pattern.compile("v?(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?.*");

	/** Order of versions. */
	private static final Comparator<Version> ORDER = Comparator.comparingInt(Version::getMajor)
			.thenComparingInt(Version::getMinor).thenComparingInt(Version::getPatch);

	/** The major version. */
	@JsonProperty("major")
	private final int major;

	/** The minor version. */
	@JsonProperty("minor")
	private final int minor;

	/** The patch version. */
	@JsonProperty("patch")
	private final int patch;

	/** Creates the version major.minor.0. */
	public Version(int major, int minor) {
		this(major, minor, 0);
	}

	/** Constructor. */
	@JsonCreator
	public Version(@JsonProperty("major") int major, @JsonProperty("minor") int minor,
			@JsonProperty("patch") int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	/**
	 * Parses a version string such as "1.2.3", "1.2" or "v1" (missing parts are 0). Anything after the
	 * numbers (e.g. "-beta") is ignored.
	 */
	public static Version parseVersion(@Nullable String string) throws FormatException {
		if (string == null) {
			throw new FormatException("No version given");
		}
		Matcher matcher = VERSION_PATTERN.matcher(string.strip());
		if (!matcher.matches()) {
			throw new FormatException("Not a version: " + string);
		}
		try {
			return new Version(Integer.parseInt(matcher.group(1)), parsePart(matcher.group(2)),
					parsePart(matcher.group(3)));
		} catch (NumberFormatException e) {
			throw new FormatException("Version number too large: " + string, e);
		}
	}

	private static int parsePart(@Nullable String part) {
		if (part == null) {
			return 0;
		}
		return Integer.parseInt(part);
	}

	/** Returns the major version. */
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

	/** Returns whether this version is the same as or later than the other one. */
	public boolean isGreaterOrEqual(Version other) {
		return compareTo(other) >= 0;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(Version other) {
		return ORDER.compare(this, other);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof Version version && compareTo(version) == 0;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return (major * 31 + minor) * 31 + patch;
	}

	/** Returns the version with all three parts, e.g. "1.2.0". */
	public String toFullString() {
		return major + "." + minor + "." + patch;
	}

	/** Returns the version as major.minor, with the patch version only if it is not 0. */
	@Override
	public String toString() {
		if (patch == 0) {
			return major + "." + minor;
		}
		return toFullString();
	}
}
