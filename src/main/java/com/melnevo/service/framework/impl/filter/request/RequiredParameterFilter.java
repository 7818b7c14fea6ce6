/*
 * Rejects a matched request with a BadRequestException when a query parameter or request body that
 * its OpenAPI annotations mark as required is absent. It checks the resource method's parameters
 * first and then every field of the resource class, descending into each BeanParam type. The same
 * per-element check is applied to each resulting annotation list. It runs after resource matching
 * because it reads ResourceInfo.
 */
package com.melnevo.service.framework.impl.filter.request;

import com.melnevo.service.framework.util.ServiceAnnotationUtils;

import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.annotation.Priority;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.reflect.ReflectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Checks whether all mandatory parameters are present when calling a service.
 */
@Provider
@Priority(4999)
public class RequiredParameterFilter implements ContainerRequestFilter {

	/**
	 * Injected by the runtime and describes the method and class matched for the current request.
	 */
	@Context
	private ResourceInfo resourceInfo;

	@Override
	public void filter(ContainerRequestContext requestContext) {
		// Checks the method's own parameters first, then the fields of the resource class.
		checkIfParametersRequiredAndPresent(requestContext, resourceInfo.getResourceMethod());
		// getAllFields is used here as for the bean parameter classes below, so non-public
		// fields are included.
		checkIfFieldsRequiredAndPresent(requestContext, ReflectionUtils.getAllFields(resourceInfo.getResourceClass()));
	}

	private static void checkIfFieldsRequiredAndPresent(ContainerRequestContext requestContext, List<Field> inputs) {
		inputs.forEach(parameter -> checkIfFieldRequiredAndPresent(requestContext, parameter));
	}

	private static void checkIfParametersRequiredAndPresent(ContainerRequestContext requestContext, Method method) {
		List<List<Annotation>> allParameterAnnotations = ServiceAnnotationUtils.getAllParameterAnnotations(method);
		// The annotation list is read at index i, so it must hold one entry per parameter in
		// declaration order. A shorter list throws IndexOutOfBoundsException.
		for (int i = 0; i < method.getParameterCount(); ++i) {
			Parameter parameter = method.getParameters()[i];
			List<Annotation> parameterAnnotations = allParameterAnnotations.get(i);
			boolean isBeanParam = getAnnotation(parameterAnnotations, BeanParam.class) != null;
			if (isBeanParam) {
				Class<?> type = parameter.getType();
				checkIfFieldsRequiredAndPresent(requestContext, ReflectionUtils.getAllFields(type));
			}
			// Runs for BeanParam parameters too, after their fields have been checked.
			checkIfRequiredAndPresent(requestContext, parameterAnnotations);
		}
	}

	private static void checkIfFieldRequiredAndPresent(ContainerRequestContext requestContext, Field annotatedElement) {
		BeanParam beanParam = annotatedElement.getAnnotation(BeanParam.class);
		if (beanParam != null) {
			Class<?> type = annotatedElement.getType();
			checkIfFieldsRequiredAndPresent(requestContext, ReflectionUtils.getAllFields(type));
			// A BeanParam field is only descended into and its own annotations are skipped, unlike
			// a BeanParam method parameter.
			return;
		}
		checkIfRequiredAndPresent(requestContext, Arrays.asList(annotatedElement.getAnnotations()));
	}

	private static <T extends Annotation> T getAnnotation(List<Annotation> parameterAnnotations,
														  Class<T> annotationClass) {
		// Matches the exact annotation type, so a meta-annotation is not found. Callers test the
		// result against null.
		Optional<T> annotation = parameterAnnotations.stream()
				.filter(candidate -> candidate.annotationType().equals(annotationClass))
				.findFirst()
				.map(annotationClass::cast);
		return annotation.orElse(null);
	}

	private static void checkIfRequiredAndPresent(ContainerRequestContext requestContext,
												  List<Annotation> parameterAnnotations) {
		QueryParam queryAnnotation = getAnnotation(parameterAnnotations, QueryParam.class);
		io.swagger.v3.oas.annotations.Parameter parameterDoc = getAnnotation(parameterAnnotations,
				io.swagger.v3.oas.annotations.Parameter.class);
		// Both annotations are needed. A QueryParam without a required Parameter doc falls through
		// to the request-body check.
		if (queryAnnotation != null && parameterDoc != null && parameterDoc.required()) {
			MultivaluedMap<String, String> queryParameters = requestContext.getUriInfo().getQueryParameters();
			String queryAnnotationName = queryAnnotation.value();
			// For ?limit= the key limit is present with one empty value, so this passes and the
			// empty check below decides. For ?other=1 it throws.
			if (!queryParameters.containsKey(queryAnnotationName)) {
				throw new BadRequestException("Required query parameter " + queryAnnotationName + " is missing!");
			}
			if (parameterDoc.allowEmptyValue()) {
				return;
			}
			// Each value of a repeated parameter is checked, so ?tag=a&tag= fails on the second
			// value.
			for (String parameterValue : queryParameters.get(queryAnnotationName)) {
				if (StringUtils.isEmpty(parameterValue)) {
					throw new BadRequestException("Required query parameter " + queryAnnotationName + " is empty!");
				}
			}
			// A checked query parameter skips the body check.
			return;
		}

		RequestBody requestBody = getAnnotation(parameterAnnotations, RequestBody.class);
		// hasEntity reports whether a non-empty body stream exists, so an empty JSON object still
		// counts as present.
		if (requestBody != null && requestBody.required() && !requestContext.hasEntity()) {
			throw new BadRequestException("Required request body is missing!");
		}
	}
}
