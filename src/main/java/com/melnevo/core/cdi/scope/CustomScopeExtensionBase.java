package com.melnevo.core.cdi.scope;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.inject.spi.AfterBeanDiscovery;
import jakarta.enterprise.inject.spi.BeforeBeanDiscovery;
import jakarta.enterprise.inject.spi.BeforeShutdown;
import jakarta.enterprise.inject.spi.Extension;

/**
 * Base of the CDI extensions that register a custom normal scope: it adds the scope, its {@link CustomScopeContext}
 * and a bean of that context qualified with {@link Scoped} of the scope, through which the scope is activated.
 */
public abstract class CustomScopeExtensionBase implements Extension {

	/** The contexts of all registered custom scopes. */
	private static final List<CustomScopeContext> CONTEXTS = new CopyOnWriteArrayList<>();

	/** The scope annotation. */
	private final Class<? extends Annotation> scope;

	/** The context of the scope. */
	private final CustomScopeContext context;

	/** Constructor. */
	protected CustomScopeExtensionBase(Class<? extends Annotation> scope) {
		this.scope = scope;
		this.context = new CustomScopeContext(scope);
	}

	/** Registers the scope. */
	public void addScope(@Observes BeforeBeanDiscovery event) {
		event.addScope(scope, true, false);
	}

	/** Registers the context and its bean. */
	public void addContext(@Observes AfterBeanDiscovery event) {
		event.addContext(context);
		event.addBean().types(CustomScopeContext.class, Object.class).qualifiers(Scoped.Literal.of(scope))
				.scope(Dependent.class).beanClass(getClass()).createWith(creationalContext -> context);
		CONTEXTS.add(context);
	}

	/** Unregisters the context. */
	public void removeContext(@Observes BeforeShutdown event) {
		CONTEXTS.remove(context);
	}

	/**
	 * Wraps the given executor so that the tasks see the custom scopes that were active in the submitting thread,
	 * with the same instances.
	 */
	public static ExecutorService wrap(ExecutorService executorService) {
		return new ContextPropagatingExecutorService(executorService, task -> {
			List<CustomScopeContext> contexts = List.copyOf(CONTEXTS);
			List<CustomScopeContext.Storage> storages = contexts.stream().map(CustomScopeContext::capture).toList();
			return () -> {
				CustomScopeContext.Storage[] previous = new CustomScopeContext.Storage[contexts.size()];
				for (int i = 0; i < contexts.size(); i++) {
					previous[i] = contexts.get(i).attach(storages.get(i));
				}
				try {
					task.run();
				} finally {
					for (int i = 0; i < contexts.size(); i++) {
						contexts.get(i).attach(previous[i]);
					}
				}
			};
		});
	}
}
