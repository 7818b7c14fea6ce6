package com.melnevo.core.rest.client.scheduling;

import java.util.Optional;

import okhttp3.Interceptor;

import com.melnevo.commons.service.client.ServiceCallException;

import retrofit2.Call;

/** Interface for scheduling HTTP requests. */
public interface IHttpRequestScheduler {

	/** Executes the given call. */
	<T> Optional<T> schedule(Call<T> serviceCall) throws ServiceCallException;

	/**
	 * Returns an {@link Interceptor} that needs to be added to the OkHttp instance.
	 * It is responsible for properly scheduling the requests to match the scheduling approach
	 * which is used by this specific scheduling implementation.
	 */
	Interceptor getInterceptor();

}
