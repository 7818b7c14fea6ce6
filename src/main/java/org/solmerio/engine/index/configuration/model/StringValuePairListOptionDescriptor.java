/*
 * Describes a configuration option whose value is a list of string pairs, where the second element
 * of each pair is kept exactly as written. Parsing of the option text is delegated to
 * PairListOptionDescriptorBase. This class supplies String as the pair value type and an identity
 * conversion for the second element. It also exposes a static helper that parses such text without
 * a descriptor instance.
 */
package org.solmerio.engine.index.configuration.model;

import com.melnevo.core.analysis.configuration.model.option.PairListOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.collections.PairList;

public class StringValuePairListOptionDescriptor extends PairListOptionDescriptorBase<String> {

    private static final long serialVersionUID = 1L;

    /**
     * Takes its properties from the {@link ConfigExposed}.
     */
    public StringValuePairListOptionDescriptor(ConfigExposed annotation, Field field) {
        // String.class matches the type argument passed to the base class.
        super(annotation, field, String.class);
    }

    /**
     * Minimal constructor for Jackson serialization-deserialization
     */
    @JsonCreator
    public StringValuePairListOptionDescriptor(@JsonProperty("name") String name, @JsonProperty("description") String description) {
        super(name, description);
    }

    /**
     * Verbatim conversion from and to {@link String}
     */
    @Override
    protected String parseSecond(String value) {
        return value;
    }

    /**
     * For API use.
     */
    public static PairList<String, String> parseFromString(String value) throws ProjectConfigurationException {
        // The identity function o -> o leaves each second element unchanged, matching what
        // parseSecond returns.
        return parseFromString(value, o -> o);
    }

}
