package com.melnevo.jsbuild.export;

import java.io.IOException;
import java.io.Writer;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Writes the JavaScript representation of a {@link ExportedJavaScriptClass} to a writer. */
public class ExportedJavaScriptClassWriter {

	private final Writer writer;
	private final ExportedJavaScriptClass classToExport;

	private int tabIndent = 0;

	/**
	 * Constructor
	 * 
	 * @param writer
	 *            the writer to write to
	 * @param classToExport
	 *            the class to write
	 */
	public ExportedJavaScriptClassWriter(Writer writer, ExportedJavaScriptClass classToExport) {
		this.writer = writer;
		this.classToExport = classToExport;
	}

	/** Generates the source code of the JavaScript type definition to the writer. */
	public void write() throws IOException {
		writeLine("goog.provide('", ClosureTypeExporterBase.createDataClassType(classToExport.clazz), "');");
		writeLine();
		Class<?> parentClass = classToExport.getParentClass();
		if (parentClass != null) {
			writeRequires(parentClass);
			writeLine();
		}
		writeClassDocumentation();
		writeClassDefinition(classToExport.clazz, classToExport.getParentClass());

		// Each nesting adds one tab to every line written inside it, so the constructor sits one
		// tab deep and its body two tabs deep.
		indentWithTab(() -> {
			writeLine();

			writeConstructorParameterTypes();
			// The constructor takes all fields, including inherited ones, in the same order as the
			// @param block written just above it.
			writeLine("constructor(", getFieldNamesDelimited(classToExport.allFieldsWithTypes), ") {");
			indentWithTab(() -> {
				// The super call must come before any "this." assignment in a JavaScript subclass
				// constructor, so it is written first.
				writeSuperCall();

				// Only the class's own fields are assigned here; inherited fields are passed on
				// through the super call.
				if (!classToExport.fieldsWithTypes.isEmpty()) {
					writeFieldDeclarations();
				}
			});
			writeLine("}");
		});
		writeLine("};");
	}

	private void writeClassDefinition(Class<?> clazz, Class<?> parentClass) throws IOException {
		// A null parent class yields a class with no "extends" clause, matching the skipped
		// goog.require in write().
		if (parentClass != null) {
			writeLine(ClosureTypeExporterBase.createDataClassType(clazz), " = class extends ",
					ClosureTypeExporterBase.createDataClassType(parentClass), " {");
		} else {
			writeLine(ClosureTypeExporterBase.createDataClassType(clazz), " = class {");
		}
	}

	private void writeRequires(Class<?> parentClass) throws IOException {
		writeLine("goog.require('", ClosureTypeExporterBase.createDataClassType(parentClass), "');");
	}

	/** Writes the call to the parent class constructor. */
	private void writeSuperCall() throws IOException {
		if (classToExport.superClass == null) {
			return;
		}

		// Passes the parent's full field list in its own order, so the parent constructor receives
		// its arguments by position.
		writeLine("super(", getFieldNamesDelimited(classToExport.superClass.allFieldsWithTypes), ");");
	}

	/** Writes the class documentation. */
	private void writeClassDocumentation() throws IOException {
		writeLine("/**");
		writeLine(" * Generated from Java type ", classToExport.clazz.getName(), ".");
		writeLine(" */");
	}

	/** Returns the names of all entries in the given list of (fieldName,fieldType) pairs, delimited by ", ". */
	private static String getFieldNamesDelimited(PairList<String, String> fieldsWithTypes) {
		return StringUtils.concat(fieldsWithTypes.extractFirstList(), ", ");
	}

	/**
	 * Writes the @param declarations of a constructor, listing the types of all fields that must be passed into the
	 * constructor.
	 */
	private void writeConstructorParameterTypes() throws IOException {
		PairList<String, String> fields = classToExport.allFieldsWithTypes;

		// With no fields the constructor takes no parameters, so no empty doc block is written.
		if (fields.isEmpty()) {
			return;
		}

		writeLine("/**");
		for (Pair<String, String> fieldNameAndType : fields) {
			writeLine(" * @param {", fieldNameAndType.getSecond(), "} ", fieldNameAndType.getFirst());
		}
		writeLine(" */");
	}

	/** Writes the fields declarations of the class, listing all fields with their type definitions. */
	private void writeFieldDeclarations() throws IOException {
		for (Pair<String, String> fieldWithType : this.classToExport.fieldsWithTypes) {
			String fieldName = fieldWithType.getFirst();
			writeLine();
			writeLine("/**");
			writeLine(" * @type {", fieldWithType.getSecond(), "}");
			writeLine(" * @public");
			writeLine(" */");
			writeLine("this.", fieldName, " = ", fieldName, ";");
		}
	}

	/** Runs the action with a higher tab indent. */
	private void indentWithTab(RunnableWithException<IOException> indentedWriteActions) throws IOException {
		// The indent is not restored if the action throws; the writer is not meant to be reused
		// after an IOException.
		tabIndent++;
		indentedWriteActions.run();
		tabIndent--;
	}

	private void writeLine(String... parts) throws IOException {
		// Indentation is written even for the empty line produced by writeLine() with no parts.
		for (int i = 0; i < tabIndent; i++) {
			writer.write("\t");
		}

		for (String part : parts) {
			writer.write(part);
		}

		writer.write("\n");
	}

	/** A runnable that can throw an exception. */
	@FunctionalInterface
	public interface RunnableWithException<T extends Throwable> {

		/** Executes the runnable and may throw an exception of type {@code T}. */
		void run() throws T;
	}
}
