package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import retrofit2.http.GET;
import retrofit2.http.Query;

/** Retrofit client of the identities REST API of a collection. */
public interface IIdentitiesRestClient extends IRetrofitApi {

	/**
	 * Searches identities. The filter is one of General, AccountName, DisplayName, MailAddress; the membership query
	 * one of None, Direct, Expanded.
	 */
	@GET("_apis/identities?api-version=5.0")
	Identities search(@Query("searchFilter") String searchFilter, @Query("filterValue") String filterValue,
			@Query("queryMembership") String queryMembership) throws ServiceCallException;

	/** Reads the identities with the given comma separated descriptors (type;identifier). */
	@GET("_apis/identities?api-version=5.0")
	Identities readByDescriptors(@Query("descriptors") String descriptors,
			@Query("queryMembership") String queryMembership) throws ServiceCallException;

	/** A list of identities. */
	class Identities {

		@JsonProperty("value")
		private @Nullable List<Identity> value;

		/** Returns the identities (null entries left out). */
		public List<Identity> getIdentities() {
			List<Identity> identities = new ArrayList<>();
			if (value != null) {
				value.stream().filter(identity -> identity != null && identity.descriptor != null)
						.forEach(identities::add);
			}
			return identities;
		}
	}

	/** A user or group. */
	class Identity {

		/** The descriptor (type;identifier). */
		@JsonProperty("descriptor")
		public @Nullable String descriptor;

		/** The display name given by the identity provider. */
		@JsonProperty("providerDisplayName")
		public @Nullable String providerDisplayName;

		/** The display name set in the collection. */
		@JsonProperty("customDisplayName")
		public @Nullable String customDisplayName;

		/** Whether this is a group. */
		@JsonProperty("isContainer")
		public boolean isContainer;

		/** The descriptors of the members. */
		@JsonProperty("members")
		public @Nullable List<String> members;

		/** The descriptors of the groups of the identity. */
		@JsonProperty("memberOf")
		public @Nullable List<String> memberOf;

		/** The properties, each an object with the value under "$value". */
		@JsonProperty("properties")
		public Map<String, Object> properties = new LinkedHashMap<>();
	}
}
