package com.melnevo.core.rest.client.scheduling;

import com.melnevo.core.rest.client.RestClientUtils;

import java.util.Optional;

import okhttp3.Interceptor;

import com.melnevo.commons.service.client.ServiceCallException;

import retrofit2.Call;

/** Scheduler for when no additional scheduling on top of the request and response is necessary. */
public class ImmediateHttpRequests implements IHttpRequestScheduler {
	@Override
	public <T> Optional<T> schedule(Call<T> serviceCall) throws ServiceCallException {
		// A null body from execute becomes an empty Optional.
		return Optional.ofNullable(RestClientUtils.execute(serviceCall));
	}

	@Override
	public Interceptor getInterceptor() {
		// This interceptor just passes the request on unchanged.
		return chain -> chain.proceed(chain.request());
	}
}
