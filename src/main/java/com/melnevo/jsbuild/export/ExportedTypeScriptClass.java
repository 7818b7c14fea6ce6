package com.melnevo.jsbuild.export;

import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Objects;

import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * Represents a type for export into TypeScript.
 *
 */
public class ExportedTypeScriptClass {

    /** the class to be exported */
    final Class<?> clazz;

    /** property names together with the name of the type as used in TypeScript */
    final PairList<String, TypescriptType> propertiesWithTypes;

    /** the superclass if any */
    final @Nullable Class<?> superClass;

    /**
     * Constructor
     */
    ExportedTypeScriptClass(Class<?> clazz, PairList<String, TypescriptType> propertiesWithTypes,
                            Class<?> superClass) {
        // The property list is stored as given, not copied; later changes by the caller show up
        // here.
        this.clazz = clazz;
        this.propertiesWithTypes = propertiesWithTypes;
        this.superClass = superClass;
    }

    /**
     * Creates the file name for the exported class.
     */
    public String getSimpleClassName() {
        // This name becomes the output file name, so it must be unique among exported classes.
        return clazz.getSimpleName();
    }

    @Nullable
    Class<?> getParentClass() {
        // Returns the field unchanged; null means the TypeScript type has no parent intersection.
        if (superClass == null) {
            return null;
        }
        return superClass;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        ExportedTypeScriptClass otherExportedClass = (ExportedTypeScriptClass) other;
        // Equality covers class, properties and superclass, so two entries for one class with
        // different properties differ.
        return Objects.equals(clazz, otherExportedClass.clazz)
                && Objects.equals(propertiesWithTypes, otherExportedClass.propertiesWithTypes)
                && Objects.equals(superClass, otherExportedClass.superClass);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clazz, propertiesWithTypes, superClass);
    }

    @Override
    public String toString() {
        return ToStringHelpers.toReflectiveStringHelper(this).toString();
    }
}
