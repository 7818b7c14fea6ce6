package com.melnevo.index.repository.git.gerrit;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utilities for the branches on which Melnevo analyzes Gerrit patch sets.
 */
public final class GerritUtils {

	/** The prefix of all patch set branches, followed by {@code <change>/<patch set>}. */
	public static final String GERRIT_BRANCH_PREFIX = "_gerrit_/";

	/** Matches patch set branch names. */
	private static final Pattern GERRIT_BRANCH_PATTERN = Pattern
			.compile(Pattern.quote(GERRIT_BRANCH_PREFIX) + "(\\d+)/(\\d+)");

	private GerritUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the given branch is the branch of a Gerrit patch set. */
	public static boolean isGerritBranch(@Nullable String branchName) {
		return branchName != null && GERRIT_BRANCH_PATTERN.matcher(branchName).matches();
	}

	/**
	 * Parses the branch of a Gerrit patch set.
	 *
	 * @throws IllegalArgumentException
	 *             if the branch is no patch set branch
	 */
	public static GerritPatchSetInfo parseGerritBranch(String branchName) {
		Matcher matcher = GERRIT_BRANCH_PATTERN.matcher(Objects.requireNonNull(branchName));
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Not a Gerrit patch set branch: " + branchName);
		}
		return new GerritPatchSetInfo(Long.parseLong(matcher.group(1)), Long.parseLong(matcher.group(2)));
	}

	/** Returns the latest patch set among the given branches, ignoring branches of no patch set. */
	public static Optional<GerritPatchSetInfo> determineLatestPatchSet(Collection<String> branchNames) {
		return branchNames.stream().filter(GerritUtils::isGerritBranch).map(GerritUtils::parseGerritBranch)
				.max(GerritPatchSetInfo::compareTo);
	}
}
