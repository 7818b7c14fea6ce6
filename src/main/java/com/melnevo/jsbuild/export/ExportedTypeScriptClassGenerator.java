package com.melnevo.jsbuild.export;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class for the creation of generated exported typescript type files with import statements
 * and the handling of generics.
 *
 */
public class ExportedTypeScriptClassGenerator {
	/**
	 * Regular expression used to analyze class properties and find references to other classes
	 * other than built-in types.
	 */
	private static final Pattern TYPE_MATCHER = Pattern.compile("(\\b(?<!')[\\w\\d_]+)");

	/** TS Enums are suffixed with Entry */
	private static final Pattern ENUM_TYPE_MATCHER = Pattern.compile("E[A-Z].*Entry");

	/** Set of built-in types that should not be imported. */
	private static final Set<String> BUILT_IN_TYPES = Set.of("number", "string", "boolean", "Array", "null",
			"undefined", "unknown", "Record", "Partial");
	/** The current content of the file that is built. */
	private StringBuilder fileContentBuilder;
	/** The exported class to generate the TypeScript code for. */
	private final ExportedTypeScriptClass classToExport;
	/** The current indentation of the lines where we add text to. */
	private int tabIndent = 0;

	/** All imports found for finding all references */
	private final Set<TypeScriptImportStatement> imports = new HashSet<>();

	/**
	 * Constructor
	 */
	public ExportedTypeScriptClassGenerator(ExportedTypeScriptClass classToExport) {
		this.classToExport = classToExport;
	}

	/** Builds the TypeScript code for the exported class. */
	public String build() throws IOException {
		// A fresh builder per call; the import set is not reset, so repeated builds keep earlier
		// imports.
		fileContentBuilder = new StringBuilder();
		Class<?> parentClass = classToExport.getParentClass();
		if (parentClass != null) {
			// The parent is imported explicitly since it appears only in the type header, not in
			// any property type that the matcher scans.
			imports.add(new TypeScriptImportStatement("typedefs/" +
							TypescriptTypeExporterBase.createDataClassTypeName(parentClass),
					true));
		}

		writeTypeDocumentation();
		// Imports are written last because they are prepended to content that already exists.
		writeTypeDefinition(classToExport.clazz, classToExport.getParentClass());
		writeImportStatements();

		return fileContentBuilder.toString();
	}

	/**
	 * Writes the class definition.
	 *
	 * @param clazz  the class to write.
	 * @param parent the parent class if any.
	 */
	private void writeTypeDefinition(Class<?> clazz, Class<?> parent) throws IOException {
		// A subclass without its own properties becomes a plain alias, e.g. "export type A = B;".
		if (parent != null && classToExport.propertiesWithTypes.isEmpty()) {
			writeLine("export type ", TypescriptTypeExporterBase.createDataClassTypeName(clazz), " = ",
					TypescriptTypeExporterBase.createDataClassTypeName(parent), ";");
		} else if (parent != null) {
			// With properties, the parent is intersected with an object literal of the added
			// fields.
			writeLine("export type ", TypescriptTypeExporterBase.createDataClassTypeName(clazz), " = ",
					TypescriptTypeExporterBase.createDataClassTypeName(parent), " & {");
			indentWithTab(this::writeTopPropertiesDeclarations);
			writeLine("}");
		} else {
			writeLine("export type ", TypescriptTypeExporterBase.createDataClassTypeName(clazz), " = {");
			indentWithTab(this::writeTopPropertiesDeclarations);
			writeLine("}");
		}
	}

	/** Writes all import statements by prefixing the builder. */
	private void writeImportStatements() {
		if (imports.size() > 0) {
			// The blank line goes in first, so after the imports are prepended it separates them
			// from the type body.
			fileContentBuilder.insert(0, "\n");
		}

		// Each import is inserted at position 0, so the final order is the reverse of HashSet
		// iteration order and not stable.
		imports.forEach(importedModule -> {
			fileContentBuilder.insert(0, importedModule.toCode());
		});
	}

	/** Writes the documentation for the class to export. */
	private void writeTypeDocumentation() {
		writeLine("/**");
		writeLine(" * Generated from Java type ", classToExport.clazz.getName(), ".");
		writeLine(" */");
	}

	/** Writes all properties found for the class. */
	private void writeTopPropertiesDeclarations() {
		// Sorts a copy so the exported class's list keeps its order; case-insensitive ordering
		// gives deterministic output.
		PairList<String, TypescriptType> propertiesWithTypes = new PairList<>(this.classToExport.propertiesWithTypes);
		CollectionUtils.sortByFirst(propertiesWithTypes, String.CASE_INSENSITIVE_ORDER);

		for (var propertyWithType : propertiesWithTypes) {
			String propertyName = propertyWithType.getFirst();

			/* inject imports for types found */
			TypescriptType type = registerTypesIfNeeded(propertyWithType.getSecond());
			// Nullable properties become optional with "?:" rather than unions with null.
			if (type.isNullable()) {
				writeLine(propertyName, "?: ", type.getType(), ";");
			} else {
				writeLine(propertyName, ": ", type.getType(), ";");
			}
		}
	}

	/** Generates the imports for properties when searching for all used types. */
	private TypescriptType registerTypesIfNeeded(TypescriptType typeExpression) {
		// Every identifier in the expression is scanned; e.g. "Array<EFooEntry>" yields Array,
		// which is skipped, and EFooEntry.
		Matcher customTypeMatcher = TYPE_MATCHER.matcher(typeExpression.getType());
		while (customTypeMatcher.find()) {
			String plainType = customTypeMatcher.group(1);
			if (BUILT_IN_TYPES.contains(plainType)) {
				continue;
			} else if (plainType.equals("PairList")) {
				imports.add(
						new TypeScriptImportStatement("custom-types/PairList",
							/* ensure module is loaded even when not referenced explicitly */
							true));
			} else if (plainType.equals("Pair")) {
					imports.add(new TypeScriptImportStatement("custom-types/Pair",
							/* ensure module is loaded even when not referenced explicitly */
							true));
			} else if (plainType.equals(this.classToExport.clazz.getSimpleName())
					/* use type recursively */) {
				continue;
			} else if (startsWithUpperCaseLetter(plainType)) {
				// An enum entry type such as EFooEntry is imported by name from the module named
				// EFoo.
				if (ENUM_TYPE_MATCHER.matcher(plainType).matches()) {
					imports.add(new TypeScriptImportStatement("typedefs/" + StringUtils.stripSuffix(plainType, "Entry"),
							plainType,
							/* ensure module is loaded even when not referenced explicitly */
							true)
							);
				} else {
					imports.add(new TypeScriptImportStatement("typedefs/" + plainType,
							/* ensure module is loaded even when not referenced explicitly */
							true));
				}
			}

		}

		return typeExpression;
	}

	private static boolean startsWithUpperCaseLetter(String plainType) {
		// Assumes a non-empty match, which the regex guarantees. Non-letters compare equal to
		// their upper case, so a leading digit or underscore also counts.
		String firstCharacter = plainType.substring(0, 1);
		return firstCharacter.equals(firstCharacter.toUpperCase());
	}

	/**
	 * Indents all text written by {@code indentedWriteActions}
	 */
	private void indentWithTab(RunnableWithException<IOException> indentedWriteActions)
			throws IOException {
		// Not restored if the action throws; the builder is then abandoned anyway.
		tabIndent += 1;
		indentedWriteActions.run();
		tabIndent -= 1;
	}

	/** Writes a line to the {@link #fileContentBuilder} with the current {@link #tabIndent}. */
	private void writeLine(String... linesToWrite) {
		// One tab per nesting level is prefixed before the concatenated parts.
		for (int i = 0; i < tabIndent; ++i) {
			fileContentBuilder.append("\t");
		}
		for (String lineToWrite : linesToWrite) {
			fileContentBuilder.append(lineToWrite);
		}
		fileContentBuilder.append("\n");
	}

	/** Runnable variant that can throw exceptions. */
	@FunctionalInterface
	public static interface RunnableWithException<T extends Throwable> {
		/** Process the function. */
		void run() throws T;
	}
}
