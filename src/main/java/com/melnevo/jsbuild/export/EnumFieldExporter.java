/*
 * Maps any enum type use through createEnumClassType, deciding by the raw class alone and taking
 * nullability from the annotated type; non-enum types give an empty result.
 */
package com.melnevo.jsbuild.export;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Member;
import java.util.Optional;

/**
 * {@link TypescriptTypeExporterBase} implementation for Enums.
 *
 */
public class EnumFieldExporter extends TypescriptTypeExporterBase {

	/*
	 * (non-Javadoc)
	 *
	 * @see com.melnevo.jsbuild.export.TypescriptTypeExporterBase#resolveJavaScriptType(java
	 * .lang.Class, java.lang.reflect.AnnotatedType, java.lang.reflect.Member)
	 */
	@Override
	public Optional<TypescriptType> resolveJavaScriptType(Class<?> type, AnnotatedType annotatedType,
			Member member) {
		if (!type.isEnum()) {
			return Optional.empty();
		}

		// Annotations on the type use only affect nullability here.
		return Optional.of(createEnumClassType(type, isNullable(annotatedType)));
	}
}
