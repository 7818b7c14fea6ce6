/*
 * Holds one named TypeScript import and renders it as a line of code. Equality and hashing cover
 * all three fields, so identical imports collapse when they are collected in a set.
 */
package com.melnevo.jsbuild.export;

import java.util.Objects;

import org.solmerio.lib.commons.string.StringUtils;

public class TypeScriptImportStatement {

	public final String fromType;
	public final String importName;
	public final boolean isTypeOnlyImport;

	public TypeScriptImportStatement(String fromFile, String importName, boolean isTypeOnlyImport) {
		this.fromType = fromFile;
		this.importName = importName;
		this.isTypeOnlyImport = isTypeOnlyImport;
	}

	public TypeScriptImportStatement(String fromFile, boolean isTypeOnlyImport) {
		// The import name is derived from fromFile with StringUtils.getLastPart on '/'.
		this(fromFile, StringUtils.getLastPart(fromFile, '/'), isTypeOnlyImport);
	}

	public String toCode() {
		String typeOrEmpty = isTypeOnlyImport ? "type" : "";
		// Example: importName "Foo", fromType "./Foo" and type-only true give "import type { Foo }
		// from './Foo';"; with false the line reads "import  { Foo } ...", with two spaces.
		return "import " + typeOrEmpty + " { " + importName + " } from '" + fromType + "';\n";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		TypeScriptImportStatement that = (TypeScriptImportStatement) o;
		return isTypeOnlyImport == that.isTypeOnlyImport && Objects.equals(fromType, that.fromType)
			   && Objects.equals(importName, that.importName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(fromType, importName, isTypeOnlyImport);
	}

}
