package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A bitbucket server diff path.
 * If the srcPath property is not present, path is used as a fallback.
 */
public class BitbucketServerDiffPath {

	/** See {@link #getPath()} */
	@JsonProperty
	private Path path;

	/** See {@link #getSrcPath()} */
	@JsonProperty
	private Path srcPath;

	/**
	 * @return The path of the file in the pull request branch.
	 */
	public String getPath() {
		// Throws NullPointerException if the JSON had no path object, since no fallback exists
		// here.
		return path.toString;
	}

	/** Returns the source path, falling back to {@link #getPath()} if it is absent. */
	public String getSrcPath() {
		// A missing srcPath falls back to the destination path, so an unrenamed file reports the
		// same value for both.
		if (srcPath == null) {
			return getPath();
		}
		return srcPath.toString;
	}

	/** A path as contained in the JSON response. */
	private static final class Path {

		/**
		 * The full path of the file incl. the file name.
		 */
		@JsonProperty
		private final String toString;

		/** Used by Jackson. */
		@JsonCreator
		public Path(@JsonProperty String toString) {
			// The field is named toString because the JSON property is literally "toString";
			// renaming it breaks binding.
			this.toString = toString;
		}
	}

}
