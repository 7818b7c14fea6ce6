package com.melnevo.index.webhook;

import org.jspecify.annotations.Nullable;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/** The endpoint that receives webhook payloads (the configured webhook URL itself). */
public interface IWebhookApi extends IRetrofitApi {

	/** The header holding the URL of the sending instance. */
	String INSTANCE_URL_HEADER = "X-Melnevo-URL";

	/** Posts the payload as JSON; the instance URL header is omitted if the URL is null. */
	@POST(".")
	Call<ResponseBody> postPayload(@Header(INSTANCE_URL_HEADER) @Nullable String instanceUrl,
			@Body WebhookPayload<?> payload);

	/**
	 * Sends the payload.
	 *
	 * @throws ServiceCallException
	 *             if the receiver does not accept it
	 */
	default void sendWebhook(@Nullable String instanceUrl, WebhookPayload<?> payload) throws ServiceCallException {
		Retrofit.executeServiceCall(postPayload(instanceUrl, payload));
	}
}
