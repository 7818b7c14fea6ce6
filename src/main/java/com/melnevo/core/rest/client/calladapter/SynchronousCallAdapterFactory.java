/*
 * Lets Retrofit service methods declare their body type directly as the return type: any return
 * type other than Call is handed to SynchronousBodyCallAdapter as its response type.
 */
package com.melnevo.core.rest.client.calladapter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;

/**
 * Factory for adaptations of calls to return the call results of synchronous calls
 */
public final class SynchronousCallAdapterFactory extends CallAdapter.Factory {

	@Override
	public @Nullable CallAdapter<?, ?> get(@NonNull Type returnType, Annotation @NonNull [] annotations,
										   @NonNull Retrofit retrofit) {
		if (getRawType(returnType) == Call.class) {
			// Null passes Call return types on to the next registered factory.
			return null;
		}
		return new SynchronousBodyCallAdapter<>(returnType);
	}
}
