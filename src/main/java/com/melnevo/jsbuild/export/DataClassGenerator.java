/*
 * Collects, at construction, every ExportToTypeScript-annotated class and enum that
 * ClassIndexUtils finds outside the jsbuild package tree, then on generateFiles writes TypeScript
 * for them through addGeneratedJavaScript. Plain classes are first turned into
 * ExportedTypeScriptClass models and rendered by ExportedTypeScriptClassGenerator, while enums go
 * through EnumJavaScriptGenerationUtils. Classes are exported before enums, and export or I/O
 * failures end the run as a JsBuildException.
 */
package com.melnevo.jsbuild.export;

import com.melnevo.commons.annotation.ClassIndexUtils;
import com.melnevo.jsbuild.JsBuildException;
import com.melnevo.jsbuild.module.EnumJavaScriptGenerationUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Generates TypeScript definitions for all {@link ExportToTypeScript} annotated classes and enums
 * outside of the JS build package.
 */
public class DataClassGenerator extends TsClassGeneratorBase {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Filled once in the constructor and only read afterwards, so calling generateFiles again
     * exports the same set.
     */
    private final List<Class<?>> exportedClassesAndEnums = new ArrayList<>();

    /**
     * Constructor
     */
    public DataClassGenerator(File typedefsFolder) {
        super(typedefsFolder);
        ClassIndexUtils.getAnnotated(ExportToTypeScript.class).forEach(e -> {
            // A plain prefix match on the package name, so subpackages of the jsbuild package are
            // skipped as well.
            if (!e.getPackage().getName().startsWith(JsBuildException.class.getPackage().getName())) {
                exportedClassesAndEnums.add(e);
            }
        });
    }

    /**
     * Generates definitions from {@link ExportToTypeScript} annotated classes.
     */
    @Override
    public void generateFiles() {
        LOGGER.info("Export of Java classes to TypeScript...");

        try {
            // The list is split by isEnum because classes and enums need different generators.
            List<Class<?>> classesToExport = CollectionUtils.filter(exportedClassesAndEnums,
                    aClass -> !aClass.isEnum());
            List<Class<?>> enumsToExport = CollectionUtils.filter(exportedClassesAndEnums, Class::isEnum);
            exportClasses(classesToExport);
            exportEnums(enumsToExport);
        } catch (ExportTypeException | IOException e) {
            LOGGER.error("Error exporting Java classes to TypeScript.", e);
            // ExportTypeException is unchecked but is still caught here, so both failure kinds
            // reach callers as a JsBuildException that keeps the cause.
            throw new JsBuildException("Error exporting Java classes to TypeScript.", e);
        }
    }

    private void exportClasses(List<Class<?>> exportedClasses) throws ExportTypeException, IOException {
        // With no classes the exporter is never called, and generateFiles still goes on to the
        // enums afterwards.
        if (exportedClasses.isEmpty()) {
            LOGGER.warn("No Java classes for generating TypeScript type definitions found.");
            return;
        }

        Collection<ExportedTypeScriptClass> typesForExport = JavaToTypeScriptClassExporter
                .getExportedTypeScriptClasses(exportedClasses);

        for (ExportedTypeScriptClass exportedClass : typesForExport) {
            String generatedClassJs = new ExportedTypeScriptClassGenerator(exportedClass).build();
            addGeneratedJavaScript(exportedClass.getSimpleClassName(), generatedClassJs);
        }
    }

    private void exportEnums(List<Class<?>> enums) throws IOException {
        // Unlike exportClasses there is no early return here, but the empty loop below does
        // nothing anyway.
        if (enums.isEmpty()) {
            LOGGER.warn("No Java enums for generating TypeScript type definitions found.");
        }
        for (Class<?> exportedEnum : enums) {
            CCSMAssert.isTrue(exportedEnum.isEnum(), "Expected only enums at this point");
            String generatedContent = EnumJavaScriptGenerationUtils.generateEnumJS(exportedEnum);
            addGeneratedJavaScript(exportedEnum.getSimpleName(), generatedContent);
        }
    }

}
