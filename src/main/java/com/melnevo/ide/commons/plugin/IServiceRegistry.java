package com.melnevo.ide.commons.plugin;

/** Gives access to the registered {@link IPluginService}s by their interface. */
public interface IServiceRegistry {

	/** Returns whether a service is registered for the given interface. */
	<T extends IPluginService> boolean hasService(Class<T> serviceClass);

	/**
	 * Returns the service registered for the given interface.
	 *
	 * @throws IllegalArgumentException if there is none
	 */
	<T extends IPluginService> T getService(Class<T> serviceClass);
}
