package com.melnevo.ide.commons.client;

import com.melnevo.commons.service.client.ServiceCallException;

/** A function that calls a service and may fail with a {@link ServiceCallException} or an API exception E. */
@FunctionalInterface
public interface IServiceCallFunction<T, R, E extends Exception> {

	/** Applies the function. */
	R apply(T argument) throws ServiceCallException, E;
}
