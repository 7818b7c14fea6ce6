package com.melnevo.ide.commons.client;

import com.melnevo.commons.service.client.ServiceCallException;

/** A function of two arguments that calls a service and may fail with a {@link ServiceCallException}. */
@FunctionalInterface
public interface IServiceCallBiFunction<T, U, R> {

	/** Applies the function. */
	R apply(T first, U second) throws ServiceCallException;
}
