/*
 * Generates Closure-style JavaScript sources from the Java classes and enums that the annotation
 * index reports for ExportToJavaScript, then registers them as required code through the module
 * base. init must run first, because it sets the output folder that every later step reads. On the
 * first run, the cached type list is filled and the folder is wiped and recreated. Later runs
 * reuse the list and overwrite files in place. Classes are written through
 * ExportedJavaScriptClassWriter and enums through JavaScriptGenerationUtils, and an aggregate
 * AllObjects.js requires every exported class.
 */
package com.melnevo.jsbuild.export;

import com.melnevo.commons.annotation.ClassIndexUtils;
import com.melnevo.jsbuild.JavaScriptManager;
import com.melnevo.jsbuild.JsBuildException;
import com.melnevo.jsbuild.module.EJavaScriptFileType;
import com.melnevo.jsbuild.module.JavaScriptGenerationUtils;
import com.melnevo.jsbuild.module.JavaScriptModuleBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This JS Module is responsible for exporting Java classes (tagged with {@link ExportToJavaScript}) to JavaScript
 * files and making them accessible for the JavaScript client (adding them to the Closure Compiler build).
 */
public class GeneratedDataClassesJSModule extends JavaScriptModuleBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Null until init runs, so calling createJavaScriptFiles before init fails on the first
	 * dereference.
	 */
	private File typedefsFolder;

	/** Caches classes and enums that have to be exported. */
	private final List<Class<?>> exportedClassesAndEnums = new ArrayList<>();

	@Override
	public void init(JavaScriptManager javaScriptManager) {
		super.init(javaScriptManager);
		typedefsFolder = javaScriptManager.getCompilePathParameters().getGeneratedSourceFolder();
	}

	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		generateJavaScriptTypesFromJava();

		// Must follow generation, because registration reads whatever .js files are on disk at
		// that moment.
		registerJavaTypesForClosureCompiler();
	}

	/**
	 * Generates js type definitions from the Java classes and enums annotated with {@link ExportToJavaScript} and
	 * writes them into the typedefs folder, together with a file requiring all exported classes.
	 */
	private void generateJavaScriptTypesFromJava() {
		// Ensures the folder exists on later runs, where the deletion branch below is skipped.
		typedefsFolder.mkdirs();
		// The list is empty on the first run, and also whenever nothing is annotated; in that
		// second case the index is queried again and the folder is cleared on every call.
		if (exportedClassesAndEnums.isEmpty()) {
			ClassIndexUtils.getAnnotated(ExportToJavaScript.class).forEach(exportedClassesAndEnums::add);
			// Clearing removes files left by types that are no longer annotated, so they are not
			// registered; the folder is then recreated for writing.
			FileSystemUtils.deleteRecursively(typedefsFolder);
			typedefsFolder.mkdirs();
		}

		LOGGER.info("Export of Java classes to JavaScript...");
		try {
			// A key is absent when no type of that kind exists, which is why both lookups below
			// use getOrDefault.
			Map<Boolean, List<Class<?>>> groupedByClassesAndEnums = exportedClassesAndEnums.stream()
					.collect(Collectors.groupingBy(Class::isEnum));

			Collection<ExportedJavaScriptClass> typesForExport = exportClasses(
					groupedByClassesAndEnums.getOrDefault(false, Collections.emptyList()));
			// Enums are written after the class files, and AllObjects.js lists only classes, never
			// enums.
			exportEnums(groupedByClassesAndEnums.getOrDefault(true, Collections.emptyList()));
			writeFileContainingAllTypes(typesForExport);
		} catch (IOException | ExportTypeException | SolmeRioException e) {
			LOGGER.error("Error exporting Java classes to JavaScript.", e);
			throw new JsBuildException("Error exporting Java classes to JavaScript.", e);
		}
	}

	private Collection<ExportedJavaScriptClass> exportClasses(List<Class<?>> exportedClasses)
			throws ExportTypeException, IOException {
		// Returning an empty collection still lets AllObjects.js be written, with no requires and
		// no methods.
		if (exportedClasses.isEmpty()) {
			LOGGER.warn("No Java classes for generating JavaScript type definitions found.");
			return Collections.emptyList();
		}

		Collection<ExportedJavaScriptClass> typesForExport = JavaToJavaScriptClassExporter
				.getExportedJavaScriptClasses(exportedClasses, LOGGER);

		for (ExportedJavaScriptClass exportedClass : typesForExport) {
			// Files are named by class name alone, so two classes sharing a name overwrite each
			// other's file.
			File outputFile = new File(this.typedefsFolder, exportedClass.getClassName() + ".js");
			try (OutputStreamWriter writer = new FileWriter(outputFile)) {
				ExportedJavaScriptClassWriter exporter = new ExportedJavaScriptClassWriter(writer, exportedClass);
				exporter.write();
			}
		}
		return typesForExport;
	}

	private void exportEnums(List<Class<?>> enums) throws SolmeRioException, IOException {
		// Only warns; the loop below then does nothing.
		if (enums.isEmpty()) {
			LOGGER.warn("No Java enums for generating JavaScript type definitions found.");
		}

		for (Class<?> exportedEnum : enums) {
			// Holds because the caller grouped by Class::isEnum.
			CCSMAssert.isTrue(exportedEnum.isEnum(), "Expected only enums at this point");

			File outputFile = new File(this.typedefsFolder, exportedEnum.getSimpleName() + ".js");
			String generatedContent = JavaScriptGenerationUtils.generateEnumJS(exportedEnum);
			FileSystemUtils.writeFileUTF8(outputFile, generatedContent);
		}

	}

	private void writeFileContainingAllTypes(java.util.Collection<ExportedJavaScriptClass> typesForExport)
			throws IOException {
		StringBuilder requireBuilder = new StringBuilder();
		StringBuilder dummyMethodBuilder = new StringBuilder();

		for (ExportedJavaScriptClass exportedClass : typesForExport) {
			// For a class named UserData, this produces parameter userData, type ts.data.UserData
			// and method forUserData.
			String asParameterName = StringUtils.decapitalize(exportedClass.getClassName());
			String fullType = "ts.data." + exportedClass.getClassName();
			requireBuilder.append("goog.require('").append(fullType).append("');\n");

			// Each class yields an empty method whose JSDoc @param names the full type, so the
			// generated file references every required type.
			dummyMethodBuilder.append("\t/**\n" + "\t* @param {").append(fullType).append("} ").append(asParameterName)
					.append("\n" + "\t*/\n" + "\tfor").append(exportedClass.getClassName()).append("(")
					.append(asParameterName).append(") { }\n\n");
		}

		String fullFileContent = "/** Generated - do not modify. */\n"
				+ "goog.provide('ts.data.AllObjects');\n\n"
				+ requireBuilder + "\n"
				+ "ts.data.AllObjects = class {\n"
				+ "\tconstructor() { }\n\n"
				+ dummyMethodBuilder + "};\n";
		FileSystemUtils.writeFile(new File(this.typedefsFolder, "AllObjects.js"), fullFileContent);
	}

	private void registerJavaTypesForClosureCompiler() {
		// The recursive listing picks up class files, enum files and AllObjects.js alike.
		List<File> generatedTypedefs = FileSystemUtils.listFilesRecursively(typedefsFolder,
				file -> file.getName().endsWith(".js"));

		for (File typeDefFile : generatedTypedefs) {
			try {
				// The file name is prefixed before registration, and the contents are read as
				// UTF-8.
				addJavaScriptFileFromText(EJavaScriptFileType.CODE_REQUIRED,
						prefixGeneratedFilename(typeDefFile.getName()),
						FileSystemUtils.readFileUTF8(typeDefFile));
			} catch (IOException e) {
				// Unchecked, so one unreadable file stops registration of all remaining files.
				throw new RuntimeException("Could not load file " + typeDefFile, e);
			}
		}
	}
}
