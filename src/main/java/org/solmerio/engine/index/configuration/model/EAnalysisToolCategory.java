package org.solmerio.engine.index.configuration.model;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Enumeration for the different categories of {@link EAnalysisTool}s. */
@ExportToTypeScript
public enum EAnalysisToolCategory {

	/**
	 * Type for built-in tools usually only used in dogfooding or other internal
	 * use cases but not offered to external customers
	 */
	INTERNAL("Built-in tools"),
	/** Type for static analysis based on the source code aspects */
	STATIC_SOURCE_CODE_ANALYSIS("Static analysis (source code based)"),
	/** Type for compiler warnings */
	COMPILER_WARNINGS("Compiler Warnings"),
	/**
	 * Type for static analysis based on the byte code, e.g. inspection of .class
	 * or .dll
	 */
	STATIC_BYTE_CODE_ANALYSIS("Static analysis (byte-code code based)"),
	/** Type for test coverage utils */
	TEST_COVERAGE("Test coverage");

	/** The name of the category */
	private final String name;

	/** Constructor */
	private EAnalysisToolCategory(String name) {
		// The name is the display label only; the constant name remains the identifier.
		this.name = name;
	}

	/** Returns name of the {@link EAnalysisToolCategory}. */
	public String getName() {
		return name;
	}

}
