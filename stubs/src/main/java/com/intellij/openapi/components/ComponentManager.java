// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.components;

import com.intellij.ide.plugins.PluginManagerCore;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in: creates and keeps the services of the application or a project. A service's implementation is the one
 * the plug-in descriptors declare for its interface, else the class itself; it is constructed with this manager if it
 * has such a constructor, else without arguments.
 */
public abstract class ComponentManager {

	private final Map<Class<?>, Object> services = new HashMap<>();

	/** Returns the descriptor element that declares services of this level, e.g. "projectService". */
	protected abstract String getServiceDeclarationName();

	/** Returns the service, creating it on first request. */
	public synchronized <T> T getService(Class<T> serviceClass) {
		Object service = services.get(serviceClass);
		if (service == null) {
			service = createService(serviceClass);
			services.put(serviceClass, service);
		}
		return serviceClass.cast(service);
	}

	private Object createService(Class<?> serviceClass) {
		String implementation = PluginManagerCore.findServiceImplementation(getServiceDeclarationName(),
				serviceClass.getName());
		try {
			Class<?> implementationClass = implementation == null ? serviceClass : Class.forName(implementation);
			for (Constructor<?> constructor : implementationClass.getDeclaredConstructors()) {
				if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0].isInstance(this)) {
					constructor.setAccessible(true);
					return constructor.newInstance(this);
				}
			}
			Constructor<?> constructor = implementationClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException
				| IllegalAccessException e) {
			throw new IllegalStateException("Cannot create service " + serviceClass.getName(), e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Creating service " + serviceClass.getName() + " failed", e.getCause());
		}
	}
}
