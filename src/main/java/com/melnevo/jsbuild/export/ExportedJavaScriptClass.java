/*
 * Holds one exported class, its own field-name/type pairs and its exported superclass, and
 * flattens the superclass chain into a combined list when constructed; equality and hashing
 * compare all four fields, so two instances match only when their superclass chains also match.
 */
package com.melnevo.jsbuild.export;

import java.util.Objects;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.collections.PairList;

/** Wraps a java class, which was exported into JavaScript. */
public class ExportedJavaScriptClass {

	final Class<?> clazz;

	final PairList<String, String> fieldsWithTypes;

	final PairList<String, String> allFieldsWithTypes;

	@Nullable
	final ExportedJavaScriptClass superClass;

	ExportedJavaScriptClass(Class<?> clazz, PairList<String, String> fieldsWithTypes,
			ExportedJavaScriptClass superClass) {

		this.clazz = clazz;
		this.fieldsWithTypes = fieldsWithTypes;
		this.superClass = superClass;

		// Own pairs come first, then the superclass's already flattened list, so for C extends B
		// extends A the order is C's, B's, then A's pairs.
		allFieldsWithTypes = new PairList<>(this.fieldsWithTypes.size());
		allFieldsWithTypes.addAll(fieldsWithTypes);
		if (superClass != null) {
			allFieldsWithTypes.addAll(superClass.allFieldsWithTypes);
		}
	}

	public String getClassName() {
		return clazz.getSimpleName();
	}

	/**
	 * Null when no exported superclass was given.
	 */
	Class<?> getParentClass() {
		if (superClass == null) {
			return null;
		}

		return superClass.clazz;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		if ((other == null) || (getClass() != other.getClass())) {
			return false;
		}

		ExportedJavaScriptClass otherExportedClass = (ExportedJavaScriptClass) other;

		return Objects.equals(clazz, otherExportedClass.clazz)
				&& Objects.equals(fieldsWithTypes, otherExportedClass.fieldsWithTypes)
				&& Objects.equals(allFieldsWithTypes, otherExportedClass.allFieldsWithTypes)
				&& Objects.equals(superClass, otherExportedClass.superClass);
	}

	@Override
	public int hashCode() {
		return Objects.hash(clazz, fieldsWithTypes, allFieldsWithTypes, superClass);
	}

}
