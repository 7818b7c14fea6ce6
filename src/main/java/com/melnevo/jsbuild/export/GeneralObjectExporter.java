package com.melnevo.jsbuild.export;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Member;
import java.util.Optional;

/**
 * Exports all other objects for Typescript.
 *
 */
public class GeneralObjectExporter extends TypescriptTypeExporterBase {

	/*
	 * (non-Javadoc)
	 *
	 * @see com.melnevo.jsbuild.export.TypescriptTypeExporterBase#resolveJavaScriptType(java
	 * .lang.Class, java.lang.reflect.AnnotatedType, java.lang.reflect.Member)
	 */
	@Override
	public Optional<TypescriptType> resolveJavaScriptType(Class<?> type, AnnotatedType annotatedType,
			Member member) {
		// The catch-all, so it must come last among exporters or it would shadow the more specific
		// ones.
		TypescriptType typeName = createTypeForObject(type, isNullable(annotatedType));
		return Optional.of(typeName);
	}

	/**
	 * Creates the TypeScript type for the given java class.
	 */
	public static TypescriptType createTypeForObject(Class<?> type, boolean isNullable) {
		// Refers to the class by its generated data class name, which the generated file must then
		// import.
		return new TypescriptType(createDataClassTypeName(type), isNullable);
	}

}
