package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Suppliers;
import com.melnevo.index.repository.git.gitlab.GitLabUtils;

import java.util.TreeMap;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * A changed file of a GitLab merge request.
 */
public class GitLabChange {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String OLD_PATH_PROPERTY_NAME = "old_path";
	private static final String NEW_PATH_PROPERTY_NAME = "new_path";

	@JsonProperty(OLD_PATH_PROPERTY_NAME)
	private final String oldPath;

	@JsonProperty(NEW_PATH_PROPERTY_NAME)
	private String newPath;

	@JsonProperty
	private String diff;

	/**
	 * Not serialized; the map is derived from the diff rather than read from JSON.
	 */
	@JsonIgnore
	private final Supplier<TreeMap<Integer, Integer>> parallelLinesMapSupplier;

	@JsonCreator
	public GitLabChange(@JsonProperty(OLD_PATH_PROPERTY_NAME) String oldPath,
						@JsonProperty(NEW_PATH_PROPERTY_NAME) String newPath,
						@JsonProperty String diff) {
		// Memoized so the diff is parsed into the line map at most once, on first use by
		// getOldLine or toString.
		this(oldPath, newPath, diff, Suppliers.memoize(() -> GitLabUtils.buildParallelLineMap(diff)));
	}

	/**
	 * Lets tests inject a prepared line map instead of parsing a diff.
	 */
	@VisibleForTesting
	GitLabChange(String oldPath, String newPath, String diff,
				 Supplier<TreeMap<Integer, Integer>> parallelLinesMapSupplier) {
		this.oldPath = oldPath;
		this.newPath = newPath;
		this.diff = diff;
		this.parallelLinesMapSupplier = parallelLinesMapSupplier;
	}

	/**
	 * Determines the old line that equals the given new line.
	 */
	public @Nullable Integer getOldLine(int newLine) {
		// Keys are new lines and values old lines; a null value marks a new line without an old
		// counterpart.
		TreeMap<Integer, Integer> parallelLinesMap = parallelLinesMapSupplier.get();
		if (parallelLinesMap.isEmpty()) {
			LOGGER.warn("Computed empty parallel lines map for new line {} in '{}'.", newLine, this);
			return null;
		}
		// Beyond the last mapped line the file is unchanged, so the old line is extrapolated by
		// the same offset. Example: last entry 40 to 37, new line 45 gives old line 42.
		int largestNewLine = parallelLinesMap.lastKey();
		if (newLine > largestNewLine) {
			Integer largestOldLine = parallelLinesMap.get(largestNewLine);
			if (largestOldLine == null) {
				// if the largest new line refers to a line that does not have a corresponding old line (i.e. the added
				// lines at the end of the diff), we cannot extrapolate the old line.
				LOGGER.warn("Cannot extrapolate an old line for new line {} in '{}': the diff ends with an added line.",
						newLine, this);
				return null;
			}
			return largestOldLine + (newLine - largestNewLine);
		}
		// Null for an added line or for a new line not present in the map.
		return parallelLinesMap.get(newLine);
	}

	/**
	 * @return Whether the diff string of this change is empty.
	 */
	public boolean isDiffEmpty() {
		return diff.isEmpty();
	}

	/**
	 * @return Whether the diff describes a binary file.
	 */
	public boolean isDiffForBinaryFile() {
		// Depends on the diff text starting with this prefix for binary files.
		return !isDiffEmpty() && diff.startsWith("Binary files");
	}

	public String getOldPath() {
		return oldPath;
	}

	public String getNewPath() {
		return newPath;
	}

	@Override
	public String toString() {
		// Forces the memoized line map to be computed if it has not been yet.
		return "GitLabChange[ oldPath='%s', newPath='%s', diff='%s', parallelLinesMap=%s ]".formatted(oldPath, newPath,
				diff, parallelLinesMapSupplier.get());
	}
}
