package org.solmerio.engine.service;

import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.lib.commons.classindex.ClassIndexReader;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The services of the older service framework, i.e. the classes annotated with {@link ASolmeRioService} in the class
 * index, by id and scope.
 */
public final class ServiceRegistry {

	/** The single instance. */
	private static final ServiceRegistry INSTANCE = new ServiceRegistry();

	/** The global services by id. */
	private final PairList<String, Class<? extends ISolmeRioService>> globalServices = new PairList<>();

	/** The project services by id. */
	private final PairList<String, Class<? extends ISolmeRioService>> projectServices = new PairList<>();

	private ServiceRegistry() {
		for (Class<?> annotatedClass : ClassIndexReader.getAnnotated(ASolmeRioService.class)) {
			if (!ISolmeRioService.class.isAssignableFrom(annotatedClass)) {
				continue;
			}
			Class<? extends ISolmeRioService> serviceClass = annotatedClass.asSubclass(ISolmeRioService.class);
			ASolmeRioService annotation = serviceClass.getAnnotation(ASolmeRioService.class);
			for (ESolmeRioServiceScope scope : annotation.scopes()) {
				if (scope == ESolmeRioServiceScope.GLOBAL) {
					globalServices.add(annotation.id(), serviceClass);
				} else {
					projectServices.add(annotation.id(), serviceClass);
				}
			}
		}
	}

	/** Returns the single instance. */
	public static ServiceRegistry getInstance() {
		return INSTANCE;
	}

	/** Returns (a copy of) the global services by id. */
	public PairList<String, Class<? extends ISolmeRioService>> getGlobalServices() {
		return new PairList<>(globalServices);
	}

	/** Returns (a copy of) the project services by id. */
	public PairList<String, Class<? extends ISolmeRioService>> getProjectServices() {
		return new PairList<>(projectServices);
	}
}
