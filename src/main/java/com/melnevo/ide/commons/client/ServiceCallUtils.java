package com.melnevo.ide.commons.client;

import com.melnevo.commons.service.client.ServiceCallException;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

/** Utilities for calling services. */
public class ServiceCallUtils {

	/** A call that returns its result once it is available and empty before. */
	@FunctionalInterface
	public interface IPollingCall<T> {

		/** Makes the call. */
		Optional<T> poll() throws ServiceCallException, InterruptedException;
	}

	/**
	 * Makes the call again and again, waiting the given interval between the calls, until it returns a result. Stops
	 * with the exception of a failed call or when the thread is interrupted.
	 */
	public static <T> T pollRepeatedly(IPollingCall<T> call, long interval, TimeUnit unit)
			throws ServiceCallException, InterruptedException {
		while (true) {
			Optional<T> result = call.poll();
			if (result.isPresent()) {
				return result.get();
			}
			unit.sleep(interval);
		}
	}
}
