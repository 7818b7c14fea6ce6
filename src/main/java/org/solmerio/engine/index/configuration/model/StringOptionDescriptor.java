package org.solmerio.engine.index.configuration.model;

import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.IConfigOptionDescriptorBehaviour;

import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;

/**
 * Option descriptor for String options.
 */
public class StringOptionDescriptor extends ConfigOptionDescriptorBase {

    /**
     * Takes its properties from the {@link ConfigExposed}.
     */
    public StringOptionDescriptor(ConfigExposed annotation, Field field) {
        super(annotation, field);
    }

    /**
     * Use this constructor for runtime-configured parameters.
     */
    public StringOptionDescriptor(String name, String description, boolean multilineText, IConfigOptionDescriptorBehaviour behaviour) {
        // For options defined at runtime rather than from an annotated field.
        super(name, description, multilineText, behaviour);
    }

    /**
     * Minimal constructor for Jackson serialization-deserialization
     */
    @JsonCreator
    public StringOptionDescriptor(@JsonProperty("name") String name, @JsonProperty("description") String description) {
        super(name, description);
    }

    /**
     * Verbatim conversion from and to {@link String}
     */
    @Override
    protected Object parseValue(String value) {
        // The raw option text is the value itself. Nothing is trimmed or checked, so an empty
        // string passes through unchanged.
        return value;
    }
}
