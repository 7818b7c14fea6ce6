package com.melnevo.core.rest.scheduling;

import org.checkerframework.checker.nullness.qual.NonNull;
import com.melnevo.commons.service.client.ServiceCallException;

import retrofit2.Call;

/**
 * Interface for different ways to schedule HTTP requests.
 */
public interface IHttpRequestScheduler {

	/**
	 * Sends the HTTP request to the server and returns its response. May block if a delayed request has to be sent that
	 * is scheduled before this request, or because the maximum number of allowed parallel calls has already been
	 * reached.
	 *
	 * @return the response body (in case the server response was successful)
	 * @throws ServiceCallException
	 * 		if the server did not respond successfully
	 */
	@NonNull
	<T> T schedule(Call<T> serviceCall) throws ServiceCallException;
}
