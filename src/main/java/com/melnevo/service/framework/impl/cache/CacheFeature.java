package com.melnevo.service.framework.impl.cache;

import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.util.ServiceAnnotationUtils;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.ext.Provider;

import java.lang.reflect.Method;

import org.glassfish.hk2.api.ServiceLocator;

/**
 * {@link DynamicFeature} for handling caching.
 */
@Provider
@ApplicationScoped
public class CacheFeature implements DynamicFeature {

	/** The service locator for injections. */
	@Context
	private ServiceLocator scopedLocator;

	@Inject
	private CacheConfiguration cacheConfiguration;

	@Override
	public void configure(ResourceInfo resourceInfo, FeatureContext context) {
		Method method = resourceInfo.getResourceMethod();
		Cache cache = ServiceAnnotationUtils.getMethodOrClassAnnotation(Cache.class, method);
		// Caching needs the global switch on, a GET method and a method or class @Cache
		// annotation.
		if (!shouldCacheResource(method, cache)) {
			// method is not cached but we need to tell browsers / intermediary caches not to cache this resource either
			CacheControl cacheControl = CacheControlUtils.initNoCacheControl();
			injectAndRegister(context, new CacheControlFilter(cacheControl));
		} else {
			CacheControl cacheControl = CacheControlUtils.initCacheControl(cache);
			// must be added first in order to set Cache-Control
			injectAndRegister(context, new CacheControlFilter(cacheControl));
			// Without ETag contributors the server-side response cache is used; with them, only
			// ETag revalidation.
			if (cache.eTagContributors().length == 0) {
				injectAndRegister(context, new ServerCacheHitFilter());
				injectAndRegister(context, new ServerCacheInterceptor());
			} else {
				injectAndRegister(context, new ETagRevalidationFilter(cache));
			}
		}
	}

	/** Injects the given object into the service locator and registers it within the feature context. */
	private void injectAndRegister(FeatureContext context, Object component) {
		// Components are created by hand, so their @Context fields must be injected before
		// registration.
		scopedLocator.inject(component);
		context.register(component);
	}

	/** Returns if the given method returns a cacheable resource. */
	private boolean shouldCacheResource(Method method, Cache cache) {
		return !cacheConfiguration.isServiceCacheDisabled() && method.isAnnotationPresent(GET.class)
				&& cache != null;
	}
}
