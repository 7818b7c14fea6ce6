package com.melnevo.index.repository.tfs.client;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.repository.tfs.client.model.AssociatedWorkItemsResponseBody;
import com.melnevo.index.repository.tfs.client.model.ETfvcChangesetOrder;
import com.melnevo.index.repository.tfs.client.model.GetChangesetsBody;
import com.melnevo.index.repository.tfs.client.model.GetItemsBody;
import com.melnevo.index.repository.tfs.client.model.TfvcBranchRefDto;
import com.melnevo.index.repository.tfs.client.model.TfvcChangeDto;
import com.melnevo.index.repository.tfs.client.model.TfvcChangesetDto;
import com.melnevo.index.repository.tfs.client.model.TfvcItemDto;

import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit client of the Team Foundation Version Control (TFVC) REST API of Azure DevOps and TFS, relative to the
 * URL of the collection (or project).
 */
public interface IAzureDevOpsTfvcRestApi extends IRetrofitApi {

	/** The version of the REST API. */
	String API_VERSION = "api-version=5.0";

	/**
	 * Returns the changesets touching the item path created between the given dates (ISO instants, each optional).
	 */
	@GET("_apis/tfvc/changesets?" + API_VERSION)
	Changesets getChangesetsBetweenDates(@Query("searchCriteria.fromDate") @Nullable String fromDate,
			@Query("searchCriteria.toDate") @Nullable String toDate, @Query("searchCriteria.itemPath") String itemPath,
			@Query("$top") int top, @Query("$orderby") ETfvcChangesetOrder order) throws ServiceCallException;

	/** Returns the changesets touching the item path with ids between the given ones (both inclusive, optional). */
	@GET("_apis/tfvc/changesets?" + API_VERSION)
	Changesets getChangesetsBetweenRevisions(@Query("searchCriteria.fromId") @Nullable Integer fromId,
			@Query("searchCriteria.toId") @Nullable Integer toId, @Query("searchCriteria.itemPath") String itemPath,
			@Query("$top") int top, @Query("$orderby") ETfvcChangesetOrder order) throws ServiceCallException;

	/** Returns the changeset with the given id, including at most the given number of its changes. */
	@GET("_apis/tfvc/changesets/{id}?" + API_VERSION)
	TfvcChangesetDto getChangeset(@Path("id") int id, @Query("maxChangeCount") int maxChangeCount)
			throws ServiceCallException;

	/** Returns the changesets with the given ids. */
	@POST("_apis/tfvc/changesetsbatch?" + API_VERSION)
	Changesets getChangesetBatch(@Body GetChangesetsBody body) throws ServiceCallException;

	/** Returns at most the given number of changes of the changeset. */
	@GET("_apis/tfvc/changesets/{id}/changes?" + API_VERSION)
	Changes getChangesForChangeset(@Path("id") int id, @Query("$top") int top) throws ServiceCallException;

	/** Returns the work items associated with the changeset. */
	@GET("_apis/tfvc/changesets/{id}/workItems?" + API_VERSION)
	AssociatedWorkItemsResponseBody getAssociatedWorkItems(@Path("id") int id) throws ServiceCallException;

	/** Returns, for each requested item descriptor, the items it denotes. */
	@POST("_apis/tfvc/itembatch?" + API_VERSION)
	ItemSets getItems(@Body GetItemsBody body) throws ServiceCallException;

	/** Returns the content of the file at the path in the given changeset. */
	@GET("_apis/tfvc/items?versionDescriptor.versionType=changeset&download=true&" + API_VERSION)
	ResponseBody getItemContent(@Query("path") String path, @Query("versionDescriptor.version") String changeset)
			throws ServiceCallException;

	/** Returns the branches at or below the scope path. */
	@GET("_apis/tfvc/branches?" + API_VERSION)
	BranchRefs getBranchRefs(@Query("scopePath") String scopePath, @Query("includeDeleted") boolean includeDeleted)
			throws ServiceCallException;

	/** The "value" envelope of a list of changesets. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class Changesets {

		@JsonProperty("value")
		private @Nullable List<TfvcChangesetDto> value;

		/** Returns the changesets. */
		public List<TfvcChangesetDto> getChangesets() {
			return value == null ? new ArrayList<>() : value;
		}
	}

	/** The "value" envelope of a list of changes. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class Changes {

		@JsonProperty("value")
		private @Nullable List<TfvcChangeDto> value;

		/** Returns the changes. */
		public List<TfvcChangeDto> getChanges() {
			return value == null ? new ArrayList<>() : value;
		}
	}

	/** The "value" envelope of the item lists of an item batch, one list per requested descriptor. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class ItemSets {

		@JsonProperty("value")
		private @Nullable List<List<TfvcItemDto>> value;

		/** Returns the item lists. */
		public List<List<TfvcItemDto>> getItemSets() {
			return value == null ? new ArrayList<>() : value;
		}
	}

	/** The "value" envelope of a list of branches. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	class BranchRefs {

		@JsonProperty("value")
		private @Nullable List<TfvcBranchRefDto> value;

		/** Returns the branches. */
		public List<TfvcBranchRefDto> getBranches() {
			return value == null ? new ArrayList<>() : value;
		}
	}
}
