/*
 * Adapts a Retrofit call by executing it at once on the calling thread and returning the converted
 * body itself, or null when the shared Retrofit helper yields an empty result.
 */
package com.melnevo.core.rest.client.calladapter;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.Retrofit;

import java.lang.reflect.Type;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

import retrofit2.Call;
import retrofit2.CallAdapter;

/**
 * Call adapter that executes synchronous calls and returns the parsed result body
 */
final class SynchronousBodyCallAdapter<R> implements CallAdapter<R, Object> {
	private final Type responseType;

	SynchronousBodyCallAdapter(Type responseType) {
		this.responseType = responseType;
	}

	@Override
	public @NonNull Type responseType() {
		return responseType;
	}

	@SuppressWarnings({ "unchecked", "java:S1905" })
	@Override
	public @Nullable Object adapt(@NonNull Call<R> call) {
		try {
			Optional<R> response = Retrofit.executeServiceCall(call);
			return response.orElse(null);
		} catch (ServiceCallException e) {
			// sneakyThrow rethrows the ServiceCallException unchanged although adapt cannot
			// declare it; its RuntimeException return type only lets this line compile as a throw.
			throw sneakyThrow(e);
		}
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
