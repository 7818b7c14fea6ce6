/*
 * Resolves Map, SetMap and ListMap member types to TypeScript Record types. The key type comes
 * from generic argument 0 and the value type from argument 1. Returning empty lets the exporter
 * chain in JavaToTypeScriptClassExporter move on to the next exporter.
 */
package com.melnevo.jsbuild.export;

import java.lang.reflect.AnnotatedParameterizedType;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Member;
import java.util.Map;
import java.util.Optional;

import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Map, SetMap, ListMap exporter
 */
public class MapFieldExporter extends GenericFieldExporterBase {

	@Override
	public Optional<TypescriptType> resolveJavaScriptType(Class<?> clazz, AnnotatedType annotatedType, Member member)
			throws ExportTypeException {
		// The cast below relies on the annotated type being parameterized once the raw class
		// declares type parameters.
		if (hasGenericArguments(clazz) && (Map.class.isAssignableFrom(clazz) || SetMap.class.isAssignableFrom(
				clazz) || ListMap.class.isAssignableFrom(clazz))) {
			TypescriptType keyType = getTypescriptTypeForGeneric((AnnotatedParameterizedType) annotatedType, 0,
					member);
			TypescriptType valueType = getTypescriptTypeForGeneric((AnnotatedParameterizedType) annotatedType, 1,
					member);

			// SetMap and ListMap both become Record<K, Array<V>>, with a non-nullable array; a
			// plain Map keeps V as is.
			if (SetMap.class.isAssignableFrom(clazz)) {
				return Optional.of(
						mapWithTypes(keyType, arrayWithType(valueType, false), isNullable(annotatedType)));
			} else if (ListMap.class.isAssignableFrom(clazz)) {
				return Optional.of(
						mapWithTypes(keyType, arrayWithType(valueType, false), isNullable(annotatedType)));
			} else {
				return Optional.of(mapWithTypes(keyType, valueType, isNullable(annotatedType)));
			}
		}
		return Optional.empty();
	}

}
