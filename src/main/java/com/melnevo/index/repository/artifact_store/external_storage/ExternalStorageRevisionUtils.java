package com.melnevo.index.repository.artifact_store.external_storage;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utilities related to how external-storage uploads revisions. */
public final class ExternalStorageRevisionUtils {

	/**
	 * Builds a branch that makes it recognizable that the revision is unresolved. This is useful for requests towards
	 * an analysis service running on a specific revision and not a branch.
	 */
	private static final String UNRESOLVED_REVISION_BRANCH_TEMPLATE = "##unresolved-revision-%s##";

	/**
	 * Reverse of {@link #UNRESOLVED_REVISION_BRANCH_TEMPLATE}. The capturing group contains the corresponding
	 * revision.
	 */
	private static final Pattern UNRESOLVED_REVISION_BRANCH_PATTERN = Pattern
			.compile("##unresolved-revision-(.+)##");

	/**
	 * @see #isUploadPathSafeRevision(String)
	 */
	private static final Pattern UPLOAD_PATH_SAFE_REVISION_PATTERN = Pattern.compile("[A-Za-z0-9._-]{1,128}");

	/**
	 * Melnevo treats some numeric revisions as commit counts and displays them without using the timestamp. Data
	 * stored there would collide.
	 */
	public static boolean isCollisionSafeRevision(String revision) {
		// Any integer string counts as unsafe, because it could be read as a commit count.
		return !StringUtils.isInteger(revision);
	}

	/**
	 * Melnevo uses the revision as file name. Thus, it must match constraints. Directory names starting and ending
	 * with {@code __} are reserved for repository markers and therefore treated as unsafe.
	 */
	public static boolean isUploadPathSafeRevision(String revision) {
		// Both conditions must hold. A revision is 1 to 128 characters drawn from letters, digits,
		// dot, underscore and hyphen, and it must not look like a marker such as "__reports__".
		return UPLOAD_PATH_SAFE_REVISION_PATTERN.matcher(revision).matches() && !isMarkerDirectoryName(revision);
	}

	/** Takes a commit and returns a corresponding branch name that can not be used by any VCS. */
	public static String createUnresolvedRevisionBranch(String revision) {
		// The "##" delimiters make the result unusable as a real branch name;
		// extractUnresolvedRevision reverses it.
		return UNRESOLVED_REVISION_BRANCH_TEMPLATE.formatted(revision);
	}

	/** Extracts the revision from a branch built using {@link #createUnresolvedRevisionBranch(String)}. */
	public static Optional<String> extractUnresolvedRevision(String branch) {
		// The match must cover the whole branch and needs at least one revision character, so
		// "##unresolved-revision-##" is rejected.
		Matcher matcher = UNRESOLVED_REVISION_BRANCH_PATTERN.matcher(branch);
		if (!matcher.matches()) {
			return Optional.empty();
		}
		return Optional.of(matcher.group(1));
	}

	/** Returns whether the given name starts and ends with {@code __}, as reserved marker directories do. */
	private static boolean isMarkerDirectoryName(String name) {
		// A two-character name "__" also counts as a marker, since both checks look at the same
		// characters.
		return name.startsWith("__") && name.endsWith("__");
	}

	private ExternalStorageRevisionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
