package com.melnevo.ide.commons.plugin.impl;

import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry that keeps each service under every interface of its class that extends {@link IPluginService}. A later
 * registration for the same interface replaces the earlier one.
 */
public class ServiceRegistry implements IServiceRegistry {

	/** The services by the interfaces they are registered for. */
	private final Map<Class<?>, IPluginService> services = new ConcurrentHashMap<>();

	/** Registers the service under all its {@link IPluginService} interfaces. */
	public void registerService(IPluginService service) {
		for (Class<?> type = service.getClass(); type != null; type = type.getSuperclass()) {
			registerInterfaces(type, service);
		}
	}

	private void registerInterfaces(Class<?> type, IPluginService service) {
		for (Class<?> serviceInterface : type.getInterfaces()) {
			if (IPluginService.class.isAssignableFrom(serviceInterface) && serviceInterface != IPluginService.class) {
				services.put(serviceInterface, service);
			}
			registerInterfaces(serviceInterface, service);
		}
	}

	@Override
	public <T extends IPluginService> boolean hasService(Class<T> serviceClass) {
		return services.containsKey(serviceClass);
	}

	@Override
	public <T extends IPluginService> T getService(Class<T> serviceClass) {
		IPluginService service = services.get(serviceClass);
		if (service == null) {
			throw new IllegalArgumentException("No service registered for " + serviceClass);
		}
		return serviceClass.cast(service);
	}
}
