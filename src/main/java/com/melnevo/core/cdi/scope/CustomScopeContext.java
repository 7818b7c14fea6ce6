package com.melnevo.core.cdi.scope;

import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

import jakarta.enterprise.context.ContextNotActiveException;
import jakarta.enterprise.context.spi.AlterableContext;
import jakarta.enterprise.context.spi.Contextual;
import jakarta.enterprise.context.spi.CreationalContext;

/**
 * The context of a custom scope. It is active in a thread between {@link #activate()} and {@link #destroy()}; the
 * instances of one activation can be shared with other threads (see {@link CustomScopeExtensionBase#wrap}).
 */
public class CustomScopeContext implements AlterableContext {

	/** The scope annotation. */
	private final Class<? extends Annotation> scope;

	/** The storage of the activation current in each thread. */
	private final ThreadLocal<Storage> currentStorage = new ThreadLocal<>();

	/** Constructor. */
	public CustomScopeContext(Class<? extends Annotation> scope) {
		this.scope = scope;
	}

	@Override
	public Class<? extends Annotation> getScope() {
		return scope;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(Contextual<T> contextual, CreationalContext<T> creationalContext) {
		Storage storage = requireActiveStorage();
		Instance<?> existing = storage.instances.get(contextual);
		if (existing == null) {
			// Not computeIfAbsent: create may get another bean of the scope, which the map rejects but the lock allows.
			synchronized (storage) {
				existing = storage.instances.get(contextual);
				if (existing == null) {
					existing = new Instance<>(contextual.create(creationalContext), creationalContext);
					storage.instances.put(contextual, existing);
				}
			}
		}
		return (T) existing.instance();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> @Nullable T get(Contextual<T> contextual) {
		Instance<?> instance = requireActiveStorage().instances.get(contextual);
		if (instance == null) {
			return null;
		}
		return (T) instance.instance();
	}

	@Override
	public boolean isActive() {
		return currentStorage.get() != null;
	}

	@Override
	public void destroy(Contextual<?> contextual) {
		Instance<?> instance = requireActiveStorage().instances.remove(contextual);
		if (instance != null) {
			instance.destroy(contextual);
		}
	}

	/** Activates the scope with a new, empty set of instances in the current thread. */
	public void activate() {
		currentStorage.set(new Storage());
	}

	/** Destroys all instances of the current activation and deactivates the scope in the current thread. */
	public void destroy() {
		Storage storage = currentStorage.get();
		currentStorage.remove();
		if (storage != null) {
			storage.instances.forEach((contextual, instance) -> instance.destroy(contextual));
			storage.instances.clear();
		}
	}

	/** Returns the activation of the current thread (null if inactive), to be attached in another thread. */
	public @Nullable Storage capture() {
		return currentStorage.get();
	}

	/**
	 * Makes the given activation (null for none) the current one of this thread, without destroying the previous one,
	 * which is returned.
	 */
	public @Nullable Storage attach(@Nullable Storage storage) {
		Storage previous = currentStorage.get();
		if (storage == null) {
			currentStorage.remove();
		} else {
			currentStorage.set(storage);
		}
		return previous;
	}

	private Storage requireActiveStorage() {
		Storage storage = currentStorage.get();
		if (storage == null) {
			throw new ContextNotActiveException("Scope " + scope.getSimpleName() + " is not active");
		}
		return storage;
	}

	/** The instances of one activation of the scope. */
	public static final class Storage {

		/** The instances by their contextual. */
		private final Map<Contextual<?>, Instance<?>> instances = new ConcurrentHashMap<>();
	}

	/** A contextual instance with its creational context. */
	private record Instance<T>(T instance, CreationalContext<T> creationalContext) {

		@SuppressWarnings("unchecked")
		private void destroy(Contextual<?> contextual) {
			((Contextual<T>) contextual).destroy(instance, creationalContext);
		}
	}
}
