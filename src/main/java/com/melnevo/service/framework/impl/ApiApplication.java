package com.melnevo.service.framework.impl;

import com.melnevo.service.framework.IServiceProfiler;
import com.melnevo.service.framework.IStaticServiceContext;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.framework.impl.factory.CriticalEventLoggerFactory;
import com.melnevo.service.framework.impl.factory.RequestInfoFactory;
import com.melnevo.service.framework.impl.factory.ServiceInfoFactory;
import com.melnevo.service.framework.impl.factory.ServiceLoggerFactory;
import com.melnevo.service.framework.impl.factory.ServiceProfilingFactory;
import com.melnevo.service.framework.impl.factory.StaticContextFactory;
import com.melnevo.core.runtime.impl.worker.IRecordingLoggerWrapper;
import com.melnevo.service.framework.logging.ICriticalEventLogger;
import com.melnevo.service.framework.logging.IRequestInfo;

import io.swagger.v3.oas.annotations.ExternalDocumentation;
import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.info.Contact;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityScheme;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.ext.Provider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.classindex.ClassIndexReader;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.message.filtering.EntityFilteringFeature;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.server.filter.EncodingFilter;

/**
 * <p>
 * Implementation of a {@link jakarta.ws.rs.core.Application} that hooks up the service framework (auth, logging, error
 * handling,...). To start a service application with this framework, it must be registered in the
 * {@link ClassIndexReader} API using the {@link Provider} or {@link Path} annotation.
 * </p>
 * <p>
 * To bind service implementations (e.g. loggers or the user currently logged in, ...) to a certain request, extend
 * {@link AbstractBinder} class and override the
 * {@link AbstractBinder#configure()} method, taking care to declare injection
 * scope as {@link RequestScoped}.
 * </p>
 */
@ApplicationPath("/")
@OpenAPIDefinition(info = @Info(
        title = "Melnevo REST API",
        contact = @Contact(email = "support@melnevo.com")),
        externalDocs = @ExternalDocumentation(url = "https://docs.melnevo.com/reference/rest-api/"),
        security = @SecurityRequirement(name = "basicAuth"))
@SecurityScheme(name = "basicAuth",
        type = SecuritySchemeType.HTTP,
        scheme = "basic",
        description = "Basic authentication with username and access token")
public class ApiApplication extends ResourceConfig {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The legacy name of the JVM flag for additional tracing of requests to JAX-RS resources (prefix is "org.solmerio.engine.service").
	 * 
	 * @deprecated use {@link ApiApplication#ENABLE_ADDITIONAL_TRACING_JVM_FLAG_NAME} instead.
	 */
	private static final String LEGACY_ENABLE_ADDITIONAL_TRACING_JVM_FLAG_NAME = "org.solmerio.engine.service.enableAdditionalJaxTracing";

	/**
	 * The name of the JVM flag for additional tracing of requests to JAX-RS resources.
	 */
	private static final String ENABLE_ADDITIONAL_TRACING_JVM_FLAG_NAME = "com.melnevo.service.enableAdditionalJaxTracing";

	/** Constructor. */
	public ApiApplication() {
		// Every class carrying @Provider in the class index is registered, so filters, features
		// and mappers take effect just by being annotated; a provider missing from the index is
		// silently absent.
		for (Class<?> service : ClassIndexReader.getAnnotated(Provider.class)) {
			register(service);
		}
		// Resource classes are found the same way through @Path; a resource absent from the index
		// gets no endpoint at all.
		for (Class<?> service : ClassIndexReader.getAnnotated(Path.class)) {
			register(service);
		}
		register(EntityFilteringFeature.class);
		register(EncodingFilter.class);
		register(MultiPartFeature.class);

		// The request-scoped bindings must be registered here so that @Context fields such as
		// IStaticServiceContext in the filters can be injected.
		registerContextFactories();

		// Turns off Jersey's generated WADL description; the API is described through the OpenAPI
		// annotations on this class instead.
		property(ServerProperties.WADL_FEATURE_DISABLE, "true");
		// Keeps Location headers as the resource wrote them instead of letting Jersey resolve
		// relative values against the request URI.
		property("jersey.config.server.headers.location.relative.resolution.disabled", "true");
		// The variants of a versioned endpoint share the path and plain media types and are told apart by their
		// versioned media types (see VersionRoutingHandler), which Jersey's model validation takes as ambiguous.
		property(ServerProperties.RESOURCE_VALIDATION_IGNORE_ERRORS, "true");

		// Either flag switches tracing on, so the legacy name keeps working; both are read as
		// system properties via Boolean.getBoolean, so only the value "true" (any case) counts.
		if (Boolean.getBoolean(ApiApplication.ENABLE_ADDITIONAL_TRACING_JVM_FLAG_NAME) ||
				Boolean.getBoolean(ApiApplication.LEGACY_ENABLE_ADDITIONAL_TRACING_JVM_FLAG_NAME)) {
			// The deprecation warning is logged whenever the legacy flag is set, even if the new
			// flag is set too.
			if (Boolean.getBoolean(ApiApplication.LEGACY_ENABLE_ADDITIONAL_TRACING_JVM_FLAG_NAME)) {
				LOGGER.warn("\"%s\" is deprecated, please use \"%s\" instead".formatted(
								ApiApplication.LEGACY_ENABLE_ADDITIONAL_TRACING_JVM_FLAG_NAME,
								ApiApplication.ENABLE_ADDITIONAL_TRACING_JVM_FLAG_NAME
						)
				);
			}
			// Tracing for all requests at the most detailed threshold, which is why this stays
			// behind an explicit JVM flag.
			property(ServerProperties.TRACING, "ALL");
			property(ServerProperties.TRACING_THRESHOLD, "TRACE");
		}
	}

	// Binds each framework service to a factory in request scope, so every request gets its own
	// instance.
	private void registerContextFactories() {
		// Context factories for request scoped classes
		register(new AbstractBinder() {
			// proxy(true) lets these request-scoped objects be injected into longer-lived
			// providers such as filters; proxyForSameScope(true) also proxies them when the target
			// is request-scoped itself.
			@Override
			protected void configure() {
				// Binder for IRequestInfo instances
				bindFactory(RequestInfoFactory.class).to(IRequestInfo.class).proxy(true).proxyForSameScope(true)
						.in(RequestScoped.class);

				// Binder for IMelnevoServiceInfo instances
				bindFactory(ServiceInfoFactory.class).to(IMelnevoServiceInfo.class).proxy(true).proxyForSameScope(true)
						.in(RequestScoped.class);

				// Binder for IRecordingLoggerWrapper instances
				bindFactory(ServiceLoggerFactory.class).to(IRecordingLoggerWrapper.class).proxy(true)
						.proxyForSameScope(true).in(RequestScoped.class);

				// Binder for IServiceProfiler instances
				bindFactory(ServiceProfilingFactory.class).to(IServiceProfiler.class).proxy(true)
						.proxyForSameScope(true).in(RequestScoped.class);

				// Binder for ICriticalEventLogger instances
				bindFactory(CriticalEventLoggerFactory.class).to(ICriticalEventLogger.class).proxy(true)
						.proxyForSameScope(true).in(RequestScoped.class);

				// Binder for IStaticServiceContext instances
				bindFactory(StaticContextFactory.class).to(IStaticServiceContext.class).proxy(true)
						.proxyForSameScope(true).in(RequestScoped.class);
			}
		});
	}

}
