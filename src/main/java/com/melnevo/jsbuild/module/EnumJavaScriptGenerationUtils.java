package com.melnevo.jsbuild.module;

import com.melnevo.jsbuild.JsBuildException;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Generates the TypeScript definition of a Java enum. The module of an enum {@code EFoo} exports a constant
 * {@code EFoo} with one entry object per enum value (its name and its exported fields) and the type
 * {@code EFooEntry}, the union of the value names, which is how the values appear in serialized data.
 */
public final class EnumJavaScriptGenerationUtils {

	/** Suffix of the name of the type of an enum's entries. */
	private static final String ENTRY_TYPE_SUFFIX = "Entry";

	private EnumJavaScriptGenerationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the name of the type of the entries of the enum with the given name (e.g. "EFooEntry"). */
	public static String getNameTypeDefinitionName(String enumName) {
		return enumName + ENTRY_TYPE_SUFFIX;
	}

	/** Generates the TypeScript module of the given enum type. */
	public static String generateEnumJS(Class<?> enumType) throws JsBuildException {
		String enumName = enumType.getSimpleName();
		StringBuilder builder = new StringBuilder();
		builder.append("/**\n * Generated from Java type ").append(enumType.getName()).append(".\n */\n");
		builder.append("export const ").append(enumName).append(" = {\n");
		for (Object constant : enumType.getEnumConstants()) {
			String name = ((Enum<?>) constant).name();
			List<String> properties = new ArrayList<>();
			properties.add("name: " + JavaScriptGenerationUtils.toLiteral(name));
			properties.addAll(JavaScriptGenerationUtils.createPropertyLiterals(enumType, constant));
			builder.append('\t').append(name).append(": {").append(String.join(", ", properties)).append("},\n");
		}
		builder.append("} as const;\n\n");
		builder.append("/** The names of the values of ").append(enumName).append(". */\n");
		builder.append("export type ").append(getNameTypeDefinitionName(enumName)).append(" = keyof typeof ")
				.append(enumName).append(";\n");
		return builder.toString();
	}
}
