package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.BidirectionalMap;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** Retrofit client of the work item tracking REST API of Azure DevOps / TFS (relative to the collection URL). */
public interface IWorkItemRestClient extends IRetrofitApi {

	/** Returns the revisions of the work item, starting after the given number of revisions (paged by the server). */
	@GET("_apis/wit/workItems/{id}/revisions?api-version=4.1")
	WorkItems getWorkItemRevision(@Path("id") String id, @Query("$skip") int skip, @Query("$expand") String expand)
			throws ServiceCallException;

	/** Returns the definitions of all fields. */
	@GET("_apis/wit/fields?api-version=4.1")
	FieldTypes getFieldDefinitions() throws ServiceCallException;

	/** Runs the WIQL query and returns the ids of the matching work items (at most {@code top}). */
	@POST("_apis/wit/wiql?api-version=4.1")
	WiqlQueryResult queryByWiql(@Body WiqlQuery query, @Query("$top") int top) throws ServiceCallException;

	/** Returns the work items with the given comma separated ids (at most 200) with the given expansion. */
	@GET("_apis/wit/workitems?api-version=4.1")
	WorkItems getWorkItems(@Query("ids") String commaSeparatedIds, @Query("$expand") String expand)
			throws ServiceCallException;

	/** A list of work items or revisions. */
	class WorkItems {

		@JsonProperty("value")
		private @Nullable List<TfsWorkItem> value;

		/** Returns the work items (empty if none). */
		public List<TfsWorkItem> getWorkItems() {
			if (value == null) {
				return new ArrayList<>();
			}
			return value;
		}
	}

	/** The definitions of the work item fields. */
	class FieldTypes {

		@JsonProperty("value")
		private @Nullable List<Type> value;

		/** Returns the field definitions. */
		public List<Type> getTypes() {
			if (value == null) {
				return new ArrayList<>();
			}
			return value;
		}

		/** Returns the mapping of the display names of the fields to their reference names. */
		public BidirectionalMap<String, String> getNameToReferenceNameMapping() {
			BidirectionalMap<String, String> mapping = new BidirectionalMap<>();
			for (Type type : getTypes()) {
				mapping.put(type.getName(), type.getReferenceName());
			}
			return mapping;
		}

		/** The definition of one field. */
		public static class Type {

			@JsonProperty("name")
			private String name = "";

			@JsonProperty("referenceName")
			private String referenceName = "";

			@JsonProperty("type")
			private @Nullable String type;

			@JsonProperty("isIdentity")
			private boolean isIdentity;

			/** Returns the display name. */
			public String getName() {
				return name;
			}

			/** Returns the reference name (e.g. System.Title). */
			public String getReferenceName() {
				return referenceName;
			}

			/** Returns the data type (e.g. string, dateTime). */
			public @Nullable String getType() {
				return type;
			}

			/** Whether the field holds identities (users). */
			public boolean getIsIdentity() {
				return isIdentity;
			}
		}
	}

	/** A WIQL query in the request body. */
	class WiqlQuery {

		@JsonProperty("query")
		private final String query;

		/** Constructor. */
		public WiqlQuery(String query) {
			this.query = query;
		}

		/** Returns the query. */
		public String getQuery() {
			return query;
		}
	}

	/** The result of a WIQL query: references to the matching work items. */
	class WiqlQueryResult {

		@JsonProperty("workItems")
		private @Nullable List<WorkItemReference> workItems;

		/** Returns the ids of the matching work items in the order of the query. */
		public List<Integer> getWorkItemIds() {
			List<Integer> ids = new ArrayList<>();
			if (workItems != null) {
				for (WorkItemReference reference : workItems) {
					ids.add(reference.id);
				}
			}
			return ids;
		}
	}

	/** A reference to a work item. */
	class WorkItemReference {

		@JsonProperty("id")
		private int id;

		@JsonProperty("url")
		private @Nullable String url;
	}
}
