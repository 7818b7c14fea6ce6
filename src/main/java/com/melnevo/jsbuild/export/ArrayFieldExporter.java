/*
 * Turns Java array type uses into TypeScript array types by resolving the annotated component type
 * through JavaToTypeScriptClassExporter.getExportedType and wrapping it with arrayWithType; char[]
 * is the exception and becomes string.
 */
package com.melnevo.jsbuild.export;

import java.lang.reflect.AnnotatedArrayType;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Member;
import java.util.Optional;

/**
 * Builtin type exporter for arrays.
 *
 */
public class ArrayFieldExporter extends GenericFieldExporterBase {

	/*
	 * (non-Javadoc)
	 *
	 * @see com.melnevo.jsbuild.export.TypescriptTypeExporterBase#resolveJavaScriptType(java
	 * .lang.Class, java.lang.reflect.AnnotatedType, java.lang.reflect.Member)
	 */
	@Override
	public Optional<TypescriptType> resolveJavaScriptType(Class<?> type, AnnotatedType annotatedType,
			Member member) throws ExportTypeException {
		if (!(annotatedType instanceof AnnotatedArrayType)) {
			return Optional.empty();
		}

		/* special case, char arrays are exported as string */
		if (type == char[].class) {
			// Checked before component resolution so that char[] becomes one string instead of an
			// array of per-character types.
			return Optional.of(new TypescriptType(ETypescriptType.STRING.getTypeName(), isNullable(annotatedType)));
		}

		// The annotated component keeps the element's type-use annotations; for String[][] the
		// component String[] is passed on and resolved in the same way.
		AnnotatedType arrayType = ((AnnotatedArrayType) annotatedType).getAnnotatedGenericComponentType();
		TypescriptType typeName = JavaToTypeScriptClassExporter.getExportedType(type.getComponentType(), arrayType,
				member);
		return Optional.of(arrayWithType(typeName, isNullable(annotatedType)));
	}
}
