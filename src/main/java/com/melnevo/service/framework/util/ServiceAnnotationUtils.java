package com.melnevo.service.framework.util;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.service.framework.versioning.PublicApi;

import jakarta.ws.rs.container.ResourceInfo;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Reads the annotations of service methods. As in JAX-RS, a method inherits the annotations of the methods it
 * overrides or implements, so an annotation on an interface method counts for the implementing method.
 */
public final class ServiceAnnotationUtils {

	private ServiceAnnotationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the annotation of the given type on the resource method of the given resource info. */
	public static <T extends Annotation> Optional<T> getMethodAnnotation(ResourceInfo resourceInfo,
			Class<T> annotationClass) {
		Method method = resourceInfo.getResourceMethod();
		if (method == null) {
			return Optional.empty();
		}
		return getMethodAnnotation(annotationClass, method);
	}

	/** Returns the annotation of the given type on the given method or a method it overrides. */
	public static <T extends Annotation> Optional<T> getMethodAnnotation(Class<T> annotationClass, Method method) {
		for (Method candidate : getOverriddenMethods(method)) {
			T annotation = candidate.getAnnotation(annotationClass);
			if (annotation != null) {
				return Optional.of(annotation);
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns all (possibly repeated) annotations of the given type on the resource method of the given resource
	 * info, taken from the first method in the override hierarchy that has any.
	 */
	public static <T extends Annotation> List<T> getMethodAnnotations(ResourceInfo resourceInfo,
			Class<T> annotationClass) {
		Method method = resourceInfo.getResourceMethod();
		if (method == null) {
			return List.of();
		}
		for (Method candidate : getOverriddenMethods(method)) {
			T[] annotations = candidate.getAnnotationsByType(annotationClass);
			if (annotations.length > 0) {
				return Arrays.asList(annotations);
			}
		}
		return List.of();
	}

	/**
	 * Returns the annotation of the given type on the given method (or a method it overrides), or else on the
	 * declaring class or one of its super types. Returns {@code null} if there is none.
	 */
	public static <T extends Annotation> @Nullable T getMethodOrClassAnnotation(Class<T> annotationClass,
			Method method) {
		Optional<T> methodAnnotation = getMethodAnnotation(annotationClass, method);
		if (methodAnnotation.isPresent()) {
			return methodAnnotation.get();
		}
		for (Class<?> type : getTypeHierarchy(method.getDeclaringClass())) {
			T annotation = type.getAnnotation(annotationClass);
			if (annotation != null) {
				return annotation;
			}
		}
		return null;
	}

	/**
	 * Returns the annotations of each parameter of the given method, including those declared on the same parameter
	 * of the methods it overrides.
	 */
	public static List<List<Annotation>> getAllParameterAnnotations(Method method) {
		List<List<Annotation>> result = new ArrayList<>();
		for (int i = 0; i < method.getParameterCount(); i++) {
			result.add(new ArrayList<>());
		}
		for (Method candidate : getOverriddenMethods(method)) {
			Annotation[][] parameterAnnotations = candidate.getParameterAnnotations();
			for (int i = 0; i < parameterAnnotations.length; i++) {
				result.get(i).addAll(Arrays.asList(parameterAnnotations[i]));
			}
		}
		return result;
	}

	/** Returns whether the given public API annotation marks its endpoint as deprecated. */
	public static boolean isDeprecated(PublicApi publicApi) {
		return publicApi.deprecatedSince() != EMelnevoVersion.VERSION_1_0_0;
	}

	/** Returns the service type of the given method, {@link EServiceType#API} if none is declared. */
	public static EServiceType getServiceType(Method method) {
		ServiceType serviceType = getMethodOrClassAnnotation(ServiceType.class, method);
		if (serviceType == null) {
			return EServiceType.API;
		}
		return serviceType.value();
	}

	/** Returns the given method followed by the methods with the same signature in its super types. */
	private static List<Method> getOverriddenMethods(Method method) {
		List<Method> result = new ArrayList<>();
		result.add(method);
		for (Class<?> type : getTypeHierarchy(method.getDeclaringClass())) {
			if (type == method.getDeclaringClass()) {
				continue;
			}
			try {
				result.add(type.getDeclaredMethod(method.getName(), method.getParameterTypes()));
			} catch (NoSuchMethodException e) {
				// the type does not declare this method
			}
		}
		return result;
	}

	/** Returns the given class, its super classes and all interfaces they implement, most specific first. */
	private static List<Class<?>> getTypeHierarchy(Class<?> type) {
		List<Class<?>> result = new ArrayList<>(List.of(type));
		for (int i = 0; i < result.size(); i++) {
			Class<?> current = result.get(i);
			Class<?> superclass = current.getSuperclass();
			if (superclass != null && superclass != Object.class && !result.contains(superclass)) {
				result.add(superclass);
			}
			for (Class<?> implemented : current.getInterfaces()) {
				if (!result.contains(implemented)) {
					result.add(implemented);
				}
			}
		}
		return result;
	}
}
