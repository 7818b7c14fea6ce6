package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;

/** OkHttp client for Team Foundation Server repositories using TFVC. */
@SuppressWarnings("unused")
public interface IChangesetsRestClient extends IRetrofitApi {

	/**
	 * API for retrieving associated workitems for a changeset ID.
	 * @param changeSetId the changeset ID to query for
	 * @return a list of associated work items
	 * @throws ServiceCallException if the request fails
	 */
	@GET("_apis/tfvc/changesets/{changeSetId}/workitems?api-version=1.0")
	AssociatedWorkItems getAssociatedWorkItems(@Path("changeSetId") int changeSetId) throws ServiceCallException;

	/**
	 * Wrapper for the "value" list envelope. The getter returns null if the field was absent.
	 */
	class AssociatedWorkItems {

		@JsonProperty("value")
		private List<AssociatedWorkItem> value;

		public List<AssociatedWorkItem> getAssociatedWorkItems() {
			return value;
		}
	}

	class AssociatedWorkItem {

		@JsonProperty("id")
		private int id;

		@Override
		public String toString() {
			// Prints only the numeric id, so a list of items prints as its ids.
			return Integer.toString(id);
		}

		public int getId() {
			return id;
		}
	}

}
