package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import retrofit2.http.GET;
import retrofit2.http.Query;

/** Retrofit client of the Team Foundation Version Control REST API (relative to the collection URL). */
public interface ITfvcRestClient extends IRetrofitApi {

	/** Returns the items (files and folders) at or below the path, depending on the recursion level. */
	@GET("_apis/tfvc/items?api-version=4.1")
	Items getItems(@Query("scopePath") String scopePath, @Query("recursionLevel") String recursionLevel)
			throws ServiceCallException;

	/** Returns change sets touching the path, newest first. */
	@GET("_apis/tfvc/changesets?api-version=4.1")
	Changesets getChangesets(@Query("searchCriteria.itemPath") String itemPath, @Query("$top") int top,
			@Query("$skip") int skip, @Query("maxCommentLength") int maxCommentLength) throws ServiceCallException;

	/** Returns the first project of the collection (to check access). */
	@GET("_apis/projects?api-version=4.1&$top=1")
	Projects getProjects() throws ServiceCallException;

	/** A list of items. */
	class Items {

		@JsonProperty("value")
		private @Nullable List<Item> value;

		/** Returns the items. */
		public List<Item> getItems() {
			return value == null ? new ArrayList<>() : value;
		}
	}

	/** A file or folder. */
	class Item {

		@JsonProperty("path")
		private String path = "";

		@JsonProperty("isFolder")
		private boolean isFolder;

		/** Returns the server path. */
		public String getPath() {
			return path;
		}

		/** Whether the item is a folder. */
		public boolean isFolder() {
			return isFolder;
		}
	}

	/** A list of change sets. */
	class Changesets {

		@JsonProperty("value")
		private @Nullable List<Changeset> value;

		/** Returns the change sets. */
		public List<Changeset> getChangesets() {
			return value == null ? new ArrayList<>() : value;
		}
	}

	/** A change set. */
	class Changeset {

		@JsonProperty("changesetId")
		private int changesetId;

		@JsonProperty("comment")
		private @Nullable String comment;

		/** Returns the id. */
		public int getChangesetId() {
			return changesetId;
		}

		/** Returns the comment, or null. */
		public @Nullable String getComment() {
			return comment;
		}
	}

	/** A list of projects. */
	class Projects {

		@JsonProperty("count")
		private int count;

		/** Returns the number of returned projects. */
		public int getCount() {
			return count;
		}
	}
}
