package com.melnevo.core.rest.scheduling;

import com.melnevo.core.rest.RestClientUtils;

import org.checkerframework.checker.nullness.qual.NonNull;
import com.melnevo.commons.service.client.ServiceCallException;

import retrofit2.Call;

/**
 * HTTP requests sent through this scheduler do not have any rate limiting applied. Use only where applicable (e.g.
 * local servers).
 */
public class ImmediateHttpRequests implements IHttpRequestScheduler {

	@NonNull
	@Override
	public <T> T schedule(Call<T> serviceCall) throws ServiceCallException {
		// No pacing or parallel limit is applied; handling of unsuccessful responses is left
		// entirely to RestClientUtils.execute.
		return RestClientUtils.execute(serviceCall);
	}
}
