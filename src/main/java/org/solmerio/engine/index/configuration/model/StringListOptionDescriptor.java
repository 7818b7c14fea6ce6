package org.solmerio.engine.index.configuration.model;

import com.melnevo.core.analysis.configuration.model.option.IConfigOptionDescriptorBehaviour;

import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Option descriptor for String list options.
 */
public class StringListOptionDescriptor extends CollectionOptionDescriptorBase<List<String>> {

    /**
     * Takes its properties from the {@link ConfigExposed}.
     */
    public StringListOptionDescriptor(ConfigExposed annotation, Field field) {
        // The type label goes to the base class with the annotation's properties. The list element
        // type is String, so no per-element conversion is needed.
        super(annotation, field, "List<String>");
    }

    /**
     * Use this constructor for runtime-configured parameters.
     */
    public StringListOptionDescriptor(String name, String description, boolean multilineText, IConfigOptionDescriptorBehaviour behaviour) {
        super(name, description, multilineText, behaviour);
    }

    /**
     * Minimal constructor for Jackson serialization-deserialization
     */
    @JsonCreator
    public StringListOptionDescriptor(@JsonProperty("name") String name, @JsonProperty("description") String description) {
        super(name, description);
    }

    /**
     * Verbatim conversion from and to {@link String}
     */
    @Override
    protected List<String> convertFromList(List<String> list) {
        // The parsed list is returned as the same instance, not a copy, so changes to the result
        // also change the input list.
        return list;
    }
}
