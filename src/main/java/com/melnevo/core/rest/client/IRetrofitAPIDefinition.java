package com.melnevo.core.rest.client;

/**
 * Marker interface for REST endpoint definitions used with Retrofit.
 */
public interface IRetrofitAPIDefinition {
}
