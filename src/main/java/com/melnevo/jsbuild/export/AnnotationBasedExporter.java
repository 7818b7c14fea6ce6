/*
 * Maps any type use carrying ExportAsType to the TypeScript type text given in the annotation's
 * value, with nullability taken from the annotated type; type uses without the annotation give an
 * empty result.
 */
package com.melnevo.jsbuild.export;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Member;
import java.util.Optional;

import org.solmerio.lib.commons.js_export.ExportAsType;

/**
 * Type exporter based on a custom annotation {@link ExportAsType}.
 *
 */
public class AnnotationBasedExporter extends TypescriptTypeExporterBase {

	/*
	 * (non-Javadoc)
	 *
	 * @see com.melnevo.jsbuild.export.TypescriptTypeExporterBase#resolveJavaScriptType(java
	 * .lang.Class, java.lang.reflect.AnnotatedType, java.lang.reflect.Member)
	 */
	@Override
	public Optional<TypescriptType> resolveJavaScriptType(Class<?> type, AnnotatedType annotatedType,
			Member member) {
		// Only an annotation on this type use counts, not one on the declaration of the class
		// itself.
		if (annotatedType.isAnnotationPresent(ExportAsType.class)) {
			return Optional.of(new TypescriptType(annotatedType.getAnnotation(ExportAsType.class).value(),
					isNullable(annotatedType)));
		}
		return Optional.empty();
	}
}
