/*
 * Lets legacy endpoints delegate to a resource obtained from the JAX-RS ResourceContext while
 * adapting the outcome. Results pass through unchanged, void calls become a plain-text "success"
 * body, and thrown exceptions can be translated by ExceptionWrappers before they reach the client.
 * Wrappers are tried in argument order, and the first whose caught class matches throws a
 * RuntimeException built from the original's message, with the original as its cause.
 */
package com.melnevo.service.framework.util;

import com.melnevo.service.framework.versioning.LegacyApi;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.Method;
import java.util.function.BiFunction;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utilities for breaking changes introduced by legacy API methods.
 */
public final class LegacyApiUtils {

	public static final String SUCCESS_STRING = "success";

	public static final String FAILURE_STRING = "failure";

	public static Response plainTextSuccess() {
		return plainText(SUCCESS_STRING);
	}

	public static Response plainText(String text) {
		return Response.ok(text, MediaType.TEXT_PLAIN).build();
	}

	public static boolean isLegacyApi(Method method) {
		return ServiceAnnotationUtils.getMethodOrClassAnnotation(LegacyApi.class, method) != null;
	}

	@SafeVarargs
	public static <T, E extends Throwable> Response apiCallWithSuccess(Class<T> resourceClass,
			ResourceContext resourceContext, ApiVoidCall<T, E> apiVoidCall,
			ExceptionWrapper<?, E>... exceptionWrappers) throws E {
		// The adapted void call always returns null, so the result is dropped; only a normal
		// return reaches the success response.
		apiCallWithResult(resourceClass, resourceContext, apiVoidCall.toApiCall(), exceptionWrappers);
		return LegacyApiUtils.plainTextSuccess();
	}

	@SafeVarargs
	public static <T, R, E extends Throwable> R apiCallWithResult(Class<T> resourceClass,
			ResourceContext resourceContext, ApiCall<T, R, E> apiCall,
			ExceptionWrapper<?, E>... exceptionWrappers) throws E {
		// The lookup sits outside the try, so a failure here bypasses the wrappers.
		T resource = resourceContext.getResource(resourceClass);
		try {
			return apiCall.call(resource);
		} catch (Throwable e) {
			for (ExceptionWrapper<?, E> exceptionWrapper : exceptionWrappers) {
				if (exceptionWrapper.canHandle(e)) {
					// wrapAndRethrow always throws, so at most one wrapper runs; with
					// wrapNotFoundInBadRequest, for example, a NotFoundException becomes a
					// BadRequestException with the same message.
					exceptionWrapper.wrapAndRethrow(e);
				}
			}
			// No wrapper matched, so the original throwable propagates unchanged.
			throw e;
		}
	}

	public interface ApiCall<T, R, E extends Throwable> {
		R call(T resource) throws E;
	}

	public interface ApiVoidCall<T, E extends Throwable> {
		void call(T resource) throws E;

		default ApiCall<T, Void, E> toApiCall() {
			return resource -> {
				this.call(resource);
				return null;
			};
		}
	}

	public static <E extends Throwable> ExceptionWrapper<NotFoundException, E> wrapNotFoundInBadRequest() {
		// BadRequestException::new fits the (message, cause) shape, so the new exception keeps the
		// NotFoundException as its cause.
		return ExceptionWrapper.wrapRuntimeException(NotFoundException.class, BadRequestException::new);
	}

	public static class ExceptionWrapper<Caught extends Throwable, Thrown extends Throwable> {
		private final Class<Caught> caughtThrowableClass;
		private BiFunction<String, Caught, RuntimeException> runtimeExceptionWrapper;

		private ExceptionWrapper(Class<Caught> caughtThrowableClass) {
			this.caughtThrowableClass = caughtThrowableClass;
		}

		public static <Caught extends Throwable, Thrown extends Throwable> ExceptionWrapper<Caught, Thrown> wrapRuntimeException(
				Class<Caught> caughtClass,
				BiFunction<String, Caught, RuntimeException> wrapper) {
			ExceptionWrapper<Caught, Thrown> exceptionWrapper = new ExceptionWrapper<>(caughtClass);
			// Assigned after construction; because the constructor is private and this is the only
			// factory, every instance has this function set.
			exceptionWrapper.runtimeExceptionWrapper = wrapper;
			return exceptionWrapper;
		}

		private boolean canHandle(Throwable e) {
			return caughtThrowableClass.isInstance(e);
		}

		private void wrapAndRethrow(Throwable e) {
			Caught caught = caughtThrowableClass.cast(e);
			throw runtimeExceptionWrapper.apply(caught.getMessage(), caught);
		}

	}

	private LegacyApiUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
