package com.melnevo.core.cdi;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Dependent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jboss.weld.environment.se.Weld;
import org.solmerio.lib.commons.classindex.ClassIndexReader;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.cdi.scope.CustomScopeExtensionBase;
import com.melnevo.core.spi.MelnevoServiceLoader;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;

import jakarta.enterprise.inject.spi.Extension;

/**
 * Collects the bean classes and extensions of a CDI container and builds it. Bean discovery by scanning is disabled:
 * the container knows exactly the classes added here, starting with the beans that the class index lists.
 */
public class CdiInitializationContext {

	/** The bean classes. */
	private final Set<Class<?>> beanClasses = new LinkedHashSet<>();

	/** The extension instances. */
	private final List<Extension> extensions = new ArrayList<>();

	/** The extension classes, instantiated by the container. */
	private final Set<Class<? extends Extension>> extensionClasses = new LinkedHashSet<>();

	/**
	 * Creates a context with the core beans (the {@link MelnevoInfrastructureProducer} and the {@link OperationScoped}
	 * scope) and applies all {@link CdiConfiguration}s found in the class index.
	 */
	public static CdiInitializationContext buildDefault() {
		CdiInitializationContext context = new CdiInitializationContext();
		context.addBeanClass(MelnevoInfrastructureProducer.class);
		ClassIndexReader.getAnnotated(ApplicationScoped.class).forEach(context::addBeanClass);
		ClassIndexReader.getAnnotated(Dependent.class).forEach(context::addBeanClass);
		// the merge request update triggers select their annotation trigger from the container
		ClassIndexReader.getConcreteSubclasses(PrivilegedTriggerBase.class).stream()
				.filter(MergeRequestAnnotationTriggerBase.class::isAssignableFrom).forEach(context::addBeanClass);
		context.addExtension(new CustomScopeExtensionBase(OperationScoped.class) {
			// the extension of the operation scope
		});
		MelnevoServiceLoader.loadAll(CdiConfiguration.class).forEach(configuration -> configuration.configure(context));
		return context;
	}

	/** Adds a bean class. */
	public CdiInitializationContext addBeanClass(Class<?> beanClass) {
		beanClasses.add(beanClass);
		return this;
	}

	/** Adds an extension instance. */
	public CdiInitializationContext addExtension(Extension extension) {
		extensions.add(extension);
		return this;
	}

	/** Adds an extension class, which the container instantiates. */
	public CdiInitializationContext addExtensionClass(Class<? extends Extension> extensionClass) {
		extensionClasses.add(extensionClass);
		return this;
	}

	/** Builds and starts the container. */
	public ScopedSeContainer initialize() {
		Weld weld = new Weld(UUID.randomUUID().toString()).disableDiscovery().property(Weld.SHUTDOWN_HOOK_SYSTEM_PROPERTY,
				false);
		weld.addBeanClasses(beanClasses.toArray(Class<?>[]::new));
		weld.addExtensions(extensions.toArray(Extension[]::new));
		extensionClasses.forEach(weld::addExtensions);
		return new ScopedSeContainer(weld.initialize());
	}
}
