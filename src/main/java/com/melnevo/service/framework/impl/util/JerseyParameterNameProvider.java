package com.melnevo.service.framework.impl.util;

import jakarta.ws.rs.CookieParam;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.MatrixParam;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;

import java.lang.annotation.Annotation;

/** Provides a human-readable name for Jersey parameters */
public class JerseyParameterNameProvider {

	/**
	 * Provides the full name incl. its type (i.e. where it is passed, e.g. path parameter) and its name for the given
	 * annotations.
	 */
	public static String getParameterNameFromAnnotations(Annotation[] memberAnnotations) {
		// The first recognised annotation wins, so their order on the parameter decides the name.
		for (Annotation annotation : memberAnnotations) {
			if (annotation instanceof QueryParam) {
				return "Query parameter " + ((QueryParam) annotation).value();
			} else if (annotation instanceof PathParam) {
				return "Path parameter " + ((PathParam) annotation).value();
			} else if (annotation instanceof HeaderParam) {
				return "Header " + ((HeaderParam) annotation).value();
			} else if (annotation instanceof CookieParam) {
				return "Cookie " + ((CookieParam) annotation).value();
			} else if (annotation instanceof FormParam) {
				return "Form field " + ((FormParam) annotation).value();
			} else if (annotation instanceof Context) {
				return "Context";
			} else if (annotation instanceof MatrixParam) {
				return "Matrix parameter " + ((MatrixParam) annotation).value();
			}
		}
		// Fallback when no known parameter annotation is present, including for an empty array.
		return "Parameter";
	}

}
