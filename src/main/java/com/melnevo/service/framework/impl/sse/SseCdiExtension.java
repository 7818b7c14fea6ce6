/*
 * Attaches the SseInterceptor binding to JAX-RS resource methods that stream server-sent events.
 * CDI passes in each type that carries a JAX-RS Produces annotation. A method is bound when its
 * effective Produces lists the event-stream type and it takes an SseEventSink parameter. The
 * nested configuration registers the extension through the CDI initialization context.
 */
package com.melnevo.service.framework.impl.sse;

import com.melnevo.core.cdi.CdiConfiguration;
import com.melnevo.core.cdi.CdiInitializationContext;

import jakarta.enterprise.event.Observes;
import jakarta.enterprise.inject.spi.Extension;
import jakarta.enterprise.inject.spi.ProcessAnnotatedType;
import jakarta.enterprise.inject.spi.WithAnnotations;
import jakarta.enterprise.inject.spi.configurator.AnnotatedMethodConfigurator;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.sse.SseEventSink;

import java.util.Arrays;

/** CDI extension to add the {@link SseInterceptor.Binding} annotation to SSE endpoints. */
class SseCdiExtension implements Extension {
	public SseCdiExtension() {
	}

	/**
	 * The binding is added to the configured annotated type, so CDI applies the interceptor to the
	 * matching methods of that type.
	 */
	public void addSseBinding(@Observes @WithAnnotations(Produces.class) ProcessAnnotatedType<?> processAnnotatedType) {
		processAnnotatedType.configureAnnotatedType()
				.methods()
				.stream()
				.filter(SseCdiExtension::producesServerSentEvents)
				.forEach(method -> method.add(SseInterceptor.Binding.Literal.INSTANCE));
	}

	private static boolean producesServerSentEvents(AnnotatedMethodConfigurator<?> method) {
		Produces produces = method.getAnnotated().getAnnotation(Produces.class);
		// The class-level Produces is read only when the method has none. A method with
		// Produces(application/json) in a class with Produces(text/event-stream) is therefore not
		// bound.
		if (produces == null) {
			produces = method.getAnnotated().getJavaMember().getDeclaringClass().getAnnotation(Produces.class);
		}
		if (produces != null && Arrays.asList(produces.value()).contains(MediaType.SERVER_SENT_EVENTS)) {
			// The sink parameter is required because SseInterceptor throws when the method has no
			// SseEventSink parameter.
			return Arrays.asList(method.getAnnotated().getJavaMember().getParameterTypes()).contains(SseEventSink.class);
		}
		return false;
	}

	/** CDI configuration. */
	private static class Configuration implements CdiConfiguration {
		public Configuration() {
		}

		@Override
		public void configure(CdiInitializationContext context) {
			context.addExtension(new SseCdiExtension());
		}
	}
}
