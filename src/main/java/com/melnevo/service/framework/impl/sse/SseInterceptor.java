/*
 * Wraps each bound SSE resource method. It finds the method's raw SseEventSink argument and, if
 * the method also declares an ITypedSseEventSink parameter, passes a wrapper around the raw sink
 * in that position. Once the method returns normally, it hands the raw sink to
 * SseHeartbeatManager, which then broadcasts heartbeats to it.
 */
package com.melnevo.service.framework.impl.sse;

import com.melnevo.service.framework.sse.ITypedSseEventSink;
import com.melnevo.service.framework.sse.SseErrorPayload;

import jakarta.inject.Inject;
import jakarta.interceptor.AroundInvoke;
import jakarta.interceptor.Interceptor;
import jakarta.interceptor.InterceptorBinding;
import jakarta.interceptor.InvocationContext;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.sse.OutboundSseEvent;
import jakarta.ws.rs.sse.Sse;
import jakarta.ws.rs.sse.SseEventSink;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.glassfish.hk2.api.AnnotationLiteral;

/** Interceptor applied to methods producing server-sent events. */
@Interceptor
@SseInterceptor.Binding
class SseInterceptor {
	@Inject
	private SseHeartbeatManager heartbeatManager;

	@Inject
	private Sse sse;

	public SseInterceptor() {
	}

	@AroundInvoke
	public Object intercept(InvocationContext context) throws Exception {
		List<Class<?>> parameterTypes = Arrays.asList(context.getMethod().getParameterTypes());
		// Only a parameter declared exactly as SseEventSink matches, and the first such parameter
		// wins.
		int rawSinkIndex = parameterTypes.indexOf(SseEventSink.class);
		if (rawSinkIndex < 0) {
			throw new IllegalStateException("Could not find %s parameter for %s"
					.formatted(SseEventSink.class, context.getMethod()));
		}

		Object[] arguments = context.getParameters();
		SseEventSink rawSink = (SseEventSink) arguments[rawSinkIndex];
		if (rawSink == null) {
			throw new IllegalStateException("No %s instance provided for %s"
					.formatted(SseEventSink.class, context.getMethod()));
		}

		// Whatever the caller supplied at this position is replaced, and setParameters makes
		// proceed use the new array.
		int typedSinkIndex = parameterTypes.indexOf(ITypedSseEventSink.class);
		if (typedSinkIndex >= 0) {
			ITypedSseEventSink<?> typedSink = new DelegatingTypedSseEventSink(rawSink, sse);
			arguments[typedSinkIndex] = typedSink;
			context.setParameters(arguments);
		}

		Object result = context.proceed();
		// If proceed throws, this line is skipped and the sink never receives heartbeats.
		heartbeatManager.register(rawSink);
		return result;
	}

	/** Interceptor binding for methods producing server-sent events. */
	@jakarta.interceptor.InterceptorBinding
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.TYPE})
	public @interface Binding {
		@SuppressWarnings("ClassExplicitlyAnnotation")
		final class Literal extends AnnotationLiteral<Binding> implements Binding {
			private static final long serialVersionUID = 1L;
			/**
			 * Shared literal that SseCdiExtension adds to matching methods.
			 */
			public static final Binding.Literal INSTANCE = new Binding.Literal();

			private Literal() {
			}
		}
	}

	/** Decorates a {@link SseEventSink} to provide type-safe events. */
	private static class DelegatingTypedSseEventSink implements ITypedSseEventSink<Object> {
		private final SseEventSink rawSink;
		private final Sse sse;

		/**
		 * Local closed flag, kept apart from the raw sink's state. isClosed reports true if either
		 * one is set.
		 */
		private final AtomicBoolean closed = new AtomicBoolean(false);

		public DelegatingTypedSseEventSink(SseEventSink rawSink, Sse sse) {
			this.rawSink = rawSink;
			this.sse = sse;
		}

		@Override
		public boolean isClosed() {
			return closed.get() || rawSink.isClosed();
		}

		@Override
		public CompletionStage<?> send(Object eventData) {
			// Each payload becomes an event named "data" with JSON media type, and the result is
			// the raw sink's completion stage.
			return rawSink.send(sse.newEventBuilder()
					.name("data")
					.mediaType(MediaType.APPLICATION_JSON_TYPE)
					.data(eventData)
					.build());
		}

		@Override
		public void closeWithError(String message) {
			closeWithEvent(() -> sse.newEventBuilder()
					.name("error")
					.mediaType(MediaType.APPLICATION_JSON_TYPE)
					.data(new SseErrorPayload(message))
					.build());
		}

		@Override
		public void close() {
			closeWithEvent(() -> sse.newEventBuilder()
					.name("meta")
					.mediaType(MediaType.TEXT_PLAIN_TYPE)
					.data("closed")
					.build());
		}

		private void closeWithEvent(Supplier<OutboundSseEvent> event) {
			// compareAndSet lets only the first close or closeWithError send a final event. Later
			// calls only repeat rawSink.close. If the raw sink is already closed, the flag is
			// still set but no event is sent.
			if (closed.compareAndSet(false, true) && !rawSink.isClosed()) {
				rawSink.send(event.get());
			}
			// Closing is attempted on every call, and an IOException from it is swallowed so
			// callers never see it.
			try {
				rawSink.close();
			} catch (IOException ignored) {
				// silently close
			}
		}
	}
}
