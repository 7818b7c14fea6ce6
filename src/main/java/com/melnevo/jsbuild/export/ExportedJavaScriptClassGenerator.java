/*
 * Generates the text of one Closure JavaScript source file for an exported Java type: a
 * goog.provide line, a goog.require for the parent type when there is one, a doc comment, and an
 * ES class. The class constructor takes the names from allFieldsWithTypes as parameters and
 * assigns only the names from fieldsWithTypes. build() replaces the string buffer on each call,
 * and all output goes through writeLine, which prefixes the current tab depth. indentWithTab
 * raises that depth while nested output is written.
 */
package com.melnevo.jsbuild.export;

import java.io.IOException;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

public class ExportedJavaScriptClassGenerator {

	private StringBuilder fileContentBuilder;

	private final ExportedJavaScriptClass classToExport;

	/**
	 * Number of tabs writeLine puts before each line; it is zero for the provide, require and
	 * class header lines.
	 */
	private int tabIndent = 0;

	public ExportedJavaScriptClassGenerator(ExportedJavaScriptClass classToExport) {
		this.classToExport = classToExport;
	}

	public String build() throws IOException {
		this.fileContentBuilder = new StringBuilder();

		writeLine("goog.provide('", ClosureTypeExporterBase.createDataClassType(classToExport.clazz), "');");
		writeLine();

		Class<?> parentClass = classToExport.getParentClass();
		// The require is needed only when the class extends the parent's provided type.
		if (parentClass != null) {
			writeRequires(parentClass);
			writeLine();
		}

		writeClassDocumentation();

		writeClassDefinition(classToExport.clazz, classToExport.getParentClass());
		indentWithTab(() -> {
			writeLine();
			writeConstructorParameterTypes();
			writeLine("constructor(", getFieldNamesDelimited(classToExport.allFieldsWithTypes), ") {");
			indentWithTab(() -> {
				writeSuperCall();
				if (!classToExport.fieldsWithTypes.isEmpty()) {
					writeFieldDeclarations();
				}
			});
			writeLine("}");
		});
		writeLine("};");

		return fileContentBuilder.toString();
	}

	private void writeClassDefinition(Class<?> clazz, Class<?> parentClass) {
		if (parentClass != null) {
			writeLine(ClosureTypeExporterBase.createDataClassType(clazz), " = class extends ",
					ClosureTypeExporterBase.createDataClassType(parentClass), " {");
		} else {
			writeLine(ClosureTypeExporterBase.createDataClassType(clazz), " = class {");
		}
	}

	private void writeRequires(Class<?> parentClass) {
		writeLine("goog.require('", ClosureTypeExporterBase.createDataClassType(parentClass), "');");
	}

	/**
	 * Returns without writing when superClass is null; otherwise forwards the parent's full field
	 * names in order.
	 */
	private void writeSuperCall() {
		if (classToExport.superClass == null) {
			return;
		}
		writeLine("super(", getFieldNamesDelimited(classToExport.superClass.allFieldsWithTypes), ");");
	}

	private void writeClassDocumentation() {
		writeLine("/**");
		writeLine(" * Generated from Java type ", classToExport.clazz.getName(), ".");
		writeLine(" */");
	}

	/**
	 * Joins only the names, the first element of each pair, e.g. (a, number), (b, string) gives
	 * "a, b".
	 */
	private static String getFieldNamesDelimited(PairList<String, String> fieldsWithTypes) {
		return StringUtils.concat(fieldsWithTypes.extractFirstList(), ", ");
	}

	/**
	 * Write the parameter types of the constructor.
	 */
	private void writeConstructorParameterTypes() {
		PairList<String, String> fields = classToExport.allFieldsWithTypes;
		if (fields.isEmpty()) {
			return;
		}
		writeLine("/**");
		for (Pair<String, String> fieldNameAndType : fields) {
			// For example, the pair (id, number) gives " * @param {number} id".
			writeLine(" * @param {", fieldNameAndType.getSecond(), "} ", fieldNameAndType.getFirst());
		}
		writeLine(" */");
	}

	/**
	 * Write the correct lines to declare all fields of this class.
	 */
	private void writeFieldDeclarations() {
		for (Pair<String, String> fieldWithType : classToExport.fieldsWithTypes) {
			String fieldName = fieldWithType.getFirst();
			writeLine();
			writeLine("/**");
			writeLine(" * @type {", fieldWithType.getSecond(), "}");
			writeLine(" * @public");
			writeLine(" */");
			// For example, the field id gives "this.id = id;", which copies the constructor
			// parameter of the same name.
			writeLine("this.", fieldName, " = ", fieldName, ";");
		}
	}

	/**
	 * Lines written inside the action get one extra tab, so the constructor body sits two tabs
	 * deep.
	 */
	private void indentWithTab(RunnableWithException<IOException> indentedWriteActions) throws IOException {
		tabIndent++;
		indentedWriteActions.run();
		tabIndent--;
	}

	/**
	 * Parts are appended with no separator and the line ends with a newline; build() must have
	 * created the buffer first.
	 */
	private void writeLine(String... parts) {
		for (int i = 0; i < tabIndent; i++) {
			fileContentBuilder.append("\t");
		}
		for (String part : parts) {
			fileContentBuilder.append(part);
		}
		fileContentBuilder.append("\n");
	}

	@FunctionalInterface
	public interface RunnableWithException<T extends Throwable> {
		void run() throws T;
	}

}
