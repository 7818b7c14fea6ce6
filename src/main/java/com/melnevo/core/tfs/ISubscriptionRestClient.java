package com.melnevo.core.tfs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/** Retrofit client of the service hook subscriptions (web hooks) of Azure DevOps / TFS. */
public interface ISubscriptionRestClient extends IRetrofitApi {

	/** Returns all subscriptions of the collection. */
	@GET("_apis/hooks/subscriptions?api-version=5.0")
	Subscriptions getSubscriptions() throws ServiceCallException;

	/** Creates a subscription and returns it as stored. */
	@POST("_apis/hooks/subscriptions?api-version=5.0")
	Subscription createSubscription(@Body Subscription subscription) throws ServiceCallException;

	/** Replaces the subscription with the given id and returns it as stored. */
	@PUT("_apis/hooks/subscriptions/{subscriptionId}?api-version=5.0")
	Subscription replaceSubscription(@Path("subscriptionId") String subscriptionId, @Body Subscription subscription)
			throws ServiceCallException;

	/** Deletes the subscription with the given id. */
	@DELETE("_apis/hooks/subscriptions/{subscriptionId}?api-version=5.0")
	retrofit2.Call<Void> deleteSubscription(@Path("subscriptionId") String subscriptionId);

	/** A list of subscriptions. */
	class Subscriptions {

		@JsonProperty("value")
		private @Nullable List<Subscription> value;

		/** Returns the subscriptions (empty if none). */
		public List<Subscription> getSubscriptions() {
			if (value == null) {
				return new ArrayList<>();
			}
			return value;
		}
	}

	/** A service hook subscription: events of a publisher (e.g. a Git repository) are sent to a consumer (URL). */
	class Subscription {

		/** The status of enabled subscriptions. */
		public static final String STATUS_ENABLED = "enabled";

		/** The id (null for new subscriptions). */
		@JsonProperty("id")
		public @Nullable String id;

		/** The publisher of the events, e.g. "tfs". */
		@JsonProperty("publisherId")
		public String publisherId = "tfs";

		/** The event type, e.g. "git.push". */
		@JsonProperty("eventType")
		public String eventType = "";

		/** The consumer, e.g. "webHooks". */
		@JsonProperty("consumerId")
		public String consumerId = "webHooks";

		/** The action of the consumer, e.g. "httpRequest". */
		@JsonProperty("consumerActionId")
		public String consumerActionId = "httpRequest";

		/** The status (enabled, disabledByUser, ...). */
		@JsonProperty("status")
		public @Nullable String status;

		/** The inputs of the publisher (which repository). */
		@JsonProperty("publisherInputs")
		public @Nullable PublisherInputs publisherInputs;

		/** The inputs of the consumer (which URL). */
		@JsonProperty("consumerInputs")
		public @Nullable ConsumerInputs consumerInputs;

		/** Whether the subscription is enabled. */
		public boolean isEnabled() {
			return status == null || STATUS_ENABLED.equalsIgnoreCase(status);
		}
	}

	/** The inputs of a publisher of Git events. */
	class PublisherInputs {

		/** The id of the repository. */
		@JsonProperty("repository")
		public @Nullable String repositoryId;

		/** The id of the project. */
		@JsonProperty("projectId")
		public @Nullable String projectId;
	}

	/** The inputs of a web hook consumer. */
	class ConsumerInputs {

		/** The URL to which the events are sent. */
		@JsonProperty("url")
		public @Nullable String url;
	}
}
