package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** The files changed by a Bitbucket Server pull request, as returned by its changes end point. */
public final class BitbucketPullRequestChanges {

	private BitbucketPullRequestChanges() {
		// container of the nested types
	}

	/** One page of changed files. */
	public static class PullRequestChanges {

		@JsonProperty("values")
		private List<DiffPath> values = new ArrayList<>();

		@JsonProperty("isLastPage")
		private boolean isLastPage = true;

		/** Returns the changed files. */
		public List<DiffPath> getValues() {
			return values;
		}

		/** Whether this is the last page. */
		public boolean isLastPage() {
			return isLastPage;
		}
	}

	/** A changed file. */
	public static class DiffPath {

		@JsonProperty("path")
		private @Nullable PathInfo path;

		@JsonProperty("type")
		private @Nullable String type;

		/** Returns the path of the file in the new version. */
		public String getPath() {
			return path == null ? "" : path.toString;
		}

		/** Returns the kind of change (ADD, MODIFY, DELETE, ...). */
		public @Nullable String getType() {
			return type;
		}
	}

	/** A path as given by Bitbucket. */
	public static class PathInfo {

		@JsonProperty("toString")
		private String toString = "";
	}
}
