/*
 * Immutable request parameters that Jackson builds through the annotated constructor: a uniform
 * path, an external path, include and exclude strings, and a minimum length. Callers read all of
 * them as public final fields, since there are no getters.
 */
package com.melnevo.index.audit.analysis.xclones;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ExternalXClonesParameter {

    @JsonProperty
    public final String uniformPath;

    @JsonProperty
    public final String externalPath;

    @JsonProperty
    public final String include;

    @JsonProperty
    public final String exclude;

    @JsonProperty
    public final int minLength;

    @JsonCreator
    public ExternalXClonesParameter(@JsonProperty String uniformPath, @JsonProperty String externalPath,
            @JsonProperty String include,
            @JsonProperty String exclude,
            @JsonProperty int minLength) {
        this.uniformPath = uniformPath;
        this.externalPath = externalPath;
        this.include = include;
        this.exclude = exclude;
        this.minLength = minLength;
    }
}
