package com.melnevo.service.admin;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import com.melnevo.service.base.ApiBase;

import io.swagger.v3.oas.annotations.Operation;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;

/**
 * Base class of administrative services that offer a simple server-rendered HTML page (for their GET method) with a
 * form that posts to the same URL: the form has one field per {@link FormParam} of the service's {@link POST}
 * method (a selection for enum parameters, a text field otherwise).
 */
public abstract class ServerRenderedPageServiceBase extends ApiBase {

	/** Builds the HTML page with the form for the POST method of this service. */
	protected String buildHttpFormPage() {
		Method postMethod = findPostMethod();
		String title = getClass().getSimpleName();
		String description = "";
		if (postMethod != null && postMethod.getAnnotation(Operation.class) != null) {
			Operation operation = postMethod.getAnnotation(Operation.class);
			title = operation.summary();
			description = operation.description();
		}
		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>").append(escape(title))
				.append("</title></head><body>\n<h1>").append(escape(title)).append("</h1>\n<p>")
				.append(escape(description)).append("</p>\n<form method=\"post\">\n");
		if (postMethod != null) {
			for (Parameter parameter : postMethod.getParameters()) {
				FormParam formParam = parameter.getAnnotation(FormParam.class);
				if (formParam != null) {
					appendField(html, formParam.value(), parameter.getType());
				}
			}
		}
		html.append("<input type=\"submit\" value=\"Submit\">\n</form>\n</body></html>\n");
		return html.toString();
	}

	/** Appends the label and input field of a form parameter. */
	private static void appendField(StringBuilder html, String name, Class<?> type) {
		String escapedName = escape(name);
		html.append("<p><label>").append(escapedName).append(": ");
		if (type.isEnum()) {
			html.append("<select name=\"").append(escapedName).append("\">");
			for (Object constant : type.getEnumConstants()) {
				String value = escape(((Enum<?>) constant).name());
				html.append("<option value=\"").append(value).append("\">").append(value).append("</option>");
			}
			html.append("</select>");
		} else {
			String inputType = "text";
			if (type == long.class || type == int.class || type == Long.class || type == Integer.class) {
				inputType = "number";
			}
			html.append("<input type=\"").append(inputType).append("\" name=\"").append(escapedName)
					.append("\" size=\"60\">");
		}
		html.append("</label></p>\n");
	}

	/** Returns the first POST method of the service class, or {@code null}. */
	private Method findPostMethod() {
		for (Method method : getClass().getMethods()) {
			for (Annotation annotation : method.getAnnotations()) {
				if (annotation instanceof POST) {
					return method;
				}
			}
		}
		return null;
	}

	/** Escapes the text for HTML. */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
