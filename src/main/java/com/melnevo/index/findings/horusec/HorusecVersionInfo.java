package com.melnevo.index.findings.horusec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.version.Version;
import org.jetbrains.annotations.Contract;

/**
 * Contains the output of {@code horusec --version} for compatibility checking.
 */
record HorusecVersionInfo(Version horusecVersion, String gitCommit, String buildDate, String distribution) {

	/**
	 * Pattern for parsing the output of {@code horusec --version} (see {@link #parse}):
	 * <pre>{@code
	 * Version: v<VERSION>
	 * Git commit: <GIT_COMMIT>
	 * Built: <BUILD_DATE>
	 * Distribution: <DIST>
	 * }</pre>
	 */
	private static final Pattern VERSION_OUTPUT_PATTERN = Pattern.compile(
			"Version:\\s+v(?<version>[^\n]+?)\\s*\\n" + "Git commit:\\s+(?<gitCommit>[^\n]+?)\\s*\\n"
					+ "Built:\\s+(?<built>[^\n]+?)\\s*\\n" + "Distribution:\\s+(?<distribution>[^\n]+?)\\s*(\\n|$)",
			Pattern.MULTILINE);

	/**
	 * Checks if two versions are incompatible:
	 * <ul>
	 *   <li>Major versions must be identical</li>
	 *   <li>Minor versions must be identical</li>
	 *   <li>Advertised Horusec patch version must not be greater than supported Horusec patch version</li>
	 * </ul>
	 * The distribution variable of the string is not included and must be the same for compatible versions.
	 *
	 * @param advertisedVersion   the version contained in the version string that was obtained from the Horusec installation
	 * @param horusecVersion the version that Melnevo Horusec supports
	 * @return {@code true} if versions are incompatible with each other, {@code false} otherwise
	 */
	private static boolean areVersionsIncompatible(@NonNull Version advertisedVersion,
												   @NonNull Version horusecVersion) {
		// A lower advertised patch is accepted but a higher one is not, e.g. supported 2.8.3
		// accepts 2.8.1 and rejects 2.8.4 or 2.9.0.
		return advertisedVersion.getMajor() != horusecVersion.getMajor()
				|| advertisedVersion.getMinor() != horusecVersion.getMinor()
				|| advertisedVersion.getPatch() > horusecVersion.getPatch();
	}

	/** Checks if this version is compatible with another version according to {@link #areVersionsIncompatible}. */
	@Contract(pure = true)
	public boolean isCompatible(@NonNull HorusecVersionInfo other) {
		if (areVersionsIncompatible(horusecVersion, other.horusecVersion)) {
			return false;
		}
		// The distribution must match exactly, even when the version numbers are compatible.
		return distribution.equals(other.distribution);
	}

	/** Parses a version string from Horusec in the following format:
	 *
	 * <pre>{@code
	 * Version: v<VERSION>
	 * Git commit: <GIT_COMMIT>
	 * Built: <BUILD_DATE>
	 * Distribution: <DIST>
	 * }</pre>
	 *
	 * @param versionString the version string to parse
	 * @return a new HorusecVersionInfo instance with extracted data
	 * @throws FormatException          if the version string is blank or doesn't match the expected format
	 */
	@Contract("_ -> new")
	public static @NonNull HorusecVersionInfo parse(@NonNull String versionString) throws FormatException {
		if (StringUtils.isBlank(versionString)) {
			throw new FormatException("Unexpected version string format: empty version string");
		}

		Matcher matcher = VERSION_OUTPUT_PATTERN.matcher(versionString);
		// find() is used instead of matches(), so extra text before or after the four lines is
		// tolerated.
		if (!matcher.find()) {
			throw new FormatException("Unexpected version string format: " + versionString.trim());
		}

		// A version that Version cannot parse is reported through parseVersion, not through the
		// pattern check above.
		return new HorusecVersionInfo(Version.parseVersion(matcher.group("version")), matcher.group("gitCommit"),
				matcher.group("built"), matcher.group("distribution"));
	}

	@Contract(pure = true)
	public @NonNull String toHumanString() {
		// This is meant for messages only and leaves out the commit and build date.
		return horusecVersion.toFullString() + " (" + distribution + ")";
	}
}
