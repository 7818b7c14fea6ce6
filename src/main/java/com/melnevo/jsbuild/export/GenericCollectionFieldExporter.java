/*
 * Resolves parameterized type uses: Pair and PairList become TypeScript Pair<…> and PairList<…>
 * built from their two type arguments, and any other Collection becomes an array of its first type
 * argument. Each argument is resolved through getTypescriptTypeForGeneric, which can throw
 * ExportTypeException.
 */
package com.melnevo.jsbuild.export;

import java.lang.reflect.AnnotatedParameterizedType;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Member;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.Optional;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Builtin type exporter for java classes implementing Java collection classes or derived classes
 * that can be used like them.
 *
 */
public class GenericCollectionFieldExporter extends GenericFieldExporterBase {

	/*
	 * (non-Javadoc)
	 *
	 * @see com.melnevo.jsbuild.export.TypescriptTypeExporterBase#resolveJavaScriptType(java
	 * .lang.Class, java.lang.reflect.AnnotatedType, java.lang.reflect.Member)
	 */
	@Override
	public Optional<TypescriptType> resolveJavaScriptType(Class<?> type, AnnotatedType annotatedType,
			Member member) throws ExportTypeException {

		// A raw List field without type arguments is not a ParameterizedType, so it returns empty
		// here.
		if (!(annotatedType.getType() instanceof ParameterizedType)) {
			return Optional.empty();
		}

		ParameterizedType typedAnnotatedType = (ParameterizedType) annotatedType.getType();
		AnnotatedParameterizedType parameterizedType = (AnnotatedParameterizedType) annotatedType;

		/* Special case: Pair */
		if (typedAnnotatedType.getRawType() == Pair.class) {
			// Pair and PairList are matched by raw type before the Collection check, so
			// Pair<String, Integer> yields "Pair<" + first + ", " + second + ">" with both
			// arguments in nullable form.
			TypescriptType firstType = getTypescriptTypeForGeneric(parameterizedType, 0, member);
			TypescriptType secondType = getTypescriptTypeForGeneric(parameterizedType, 1, member);
			return Optional.of(new TypescriptType("Pair<" + firstType.toNullableType() + ", "
					+ secondType.toNullableType() + ">", isNullable(annotatedType)));
		} else if (typedAnnotatedType.getRawType() == PairList.class) {
			TypescriptType firstType = getTypescriptTypeForGeneric(parameterizedType, 0, member);
			TypescriptType secondType = getTypescriptTypeForGeneric(parameterizedType, 1, member);
			return Optional.of(new TypescriptType("PairList<" + firstType.toNullableType() + ", "
					+ secondType.toNullableType() + ">", isNullable(annotatedType)));
		} else if (Collection.class.isAssignableFrom(type)) {
			// For List<? extends Foo> the wildcard argument is not a Class, so resolveGenericType
			// throws ExportTypeException; Map<K, V> is not a Collection and falls through to
			// empty.
			TypescriptType firstType = getTypescriptTypeForGeneric(parameterizedType, 0, member);
			return Optional.of(arrayWithType(firstType, isNullable(annotatedType)));
		}

		return Optional.empty();
	}
}
