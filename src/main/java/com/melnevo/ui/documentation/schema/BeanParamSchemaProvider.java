/*
 * Claims every type whose context annotations include BeanParam and returns null for it, so
 * CustomModelResolver passes that null straight back and Swagger's own resolution never runs for
 * such a parameter.
 */
package com.melnevo.ui.documentation.schema;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.oas.models.media.Schema;

import jakarta.ws.rs.BeanParam;

import java.lang.annotation.Annotation;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Supports {@link BeanParam}
 */
/* package */ class BeanParamSchemaProvider implements ICustomSchemaProvider {

	@Override
	public boolean supports(AnnotatedType type) {
		// Annotation classes are compared exactly; a type with null or empty context annotations
		// gives an empty stream and so is never claimed.
		return Utils.getAnnotations(type)
				.map(Annotation::annotationType)
				.anyMatch(BeanParam.class::equals);
	}

	@Override
	public @Nullable Schema<?> schemaFor(AnnotatedType type, Context context) {
		return null;
	}
}
