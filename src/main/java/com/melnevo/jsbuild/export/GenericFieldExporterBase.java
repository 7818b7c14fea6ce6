package com.melnevo.jsbuild.export;

import java.lang.reflect.AnnotatedParameterizedType;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Member;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.TypeVariable;

import org.solmerio.lib.commons.collections.Pair;

/**
 * Base class for custom generator
 *
 */
public abstract class GenericFieldExporterBase extends TypescriptTypeExporterBase {

	/**
	 * Resolves the type used for the given generic index in the type specification.
	 *
	 * @param annotatedType    the field to extract the generic from.
	 * @param indexOfGenerific the index of the generic (starting at zero).
	 * @param member The member for which the type is resolved.
	 * @return the TypeScript expression for the type.
	 * @throws ExportTypeException if the generics could not be resolved (e.g. wildcard types are
	 *                             used).
	 */
	protected static TypescriptType getTypescriptTypeForGeneric(
			AnnotatedParameterizedType annotatedType, int indexOfGenerific, Member member) {

		// Resolves the argument's class, then exports it recursively, so nested generics such as
		// List<List<X>> unfold.
		Pair<Class<?>, AnnotatedType> classAndAnnotatedType = resolveGenericType(annotatedType,
				indexOfGenerific, member);
		return JavaToTypeScriptClassExporter.getExportedType(classAndAnnotatedType.getFirst(), classAndAnnotatedType.getSecond(), member);
	}

	/**
	 * Resolves the class and the annotated type of the generic argument at the given index.
	 */
	public static Pair<Class<?>, AnnotatedType> resolveGenericType(
			AnnotatedParameterizedType parameterizedType, int indexOfGenerific, Member member) throws ExportTypeException {
		// The index is not checked; an index beyond the argument count throws
		// ArrayIndexOutOfBoundsException, which the catch does not wrap.
		AnnotatedType[] typeArguments = parameterizedType.getAnnotatedActualTypeArguments();
		try {
			// For a nested generic the raw class is used, while the full annotated type keeps its
			// own arguments for the recursion.
			if (typeArguments[indexOfGenerific].getType() instanceof ParameterizedType) {
				return new Pair<>(
						(Class<?>) ((ParameterizedType) typeArguments[indexOfGenerific].getType()).getRawType(),
						typeArguments[indexOfGenerific]);
			} else if (typeArguments[indexOfGenerific].getType() instanceof TypeVariable) {
				/* in this case the generic is defined by the surrounding class. */
				return new Pair<>(
						((Class<?>) ((TypeVariable<?>) typeArguments[indexOfGenerific]
								.getType()).getGenericDeclaration()),

						typeArguments[indexOfGenerific]);

			} else {
				// Wildcards and generic arrays are not Class instances, so this cast throws and
				// ends in the ExportTypeException below.
				return new Pair<>((Class<?>) typeArguments[indexOfGenerific].getType(),
						typeArguments[indexOfGenerific]);
			}
		} catch (ClassCastException e) {
			throw new ExportTypeException(
					"Could not handle generic field '" + member.getName()
							+ "' of class " + member.getDeclaringClass()
									.getSimpleName(),
					e);
		}
	}

}
