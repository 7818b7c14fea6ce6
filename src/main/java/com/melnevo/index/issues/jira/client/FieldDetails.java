/*
 * Holds one Jira field definition deserialized by Jackson, which builds it through the annotated
 * constructor and then sets the custom flag on its field.
 */
package com.melnevo.index.issues.jira.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Represents the details of a field returned by the Jira API. */
public class FieldDetails {
    @JsonProperty("id")
    private final String id;

    @JsonProperty("name")
    private final String name;

    @JsonProperty("schema")
    private final Schema schema;

    /**
     * Left out of the constructor, so Jackson assigns it afterwards; it stays false when the JSON
     * omits it.
     */
    @JsonProperty("custom")
    boolean custom;

    @JsonCreator
    public FieldDetails(
            @JsonProperty("id") String id,
            @JsonProperty("name") String name,
            @JsonProperty("schema") Schema schema) {
        this.id = id;
        this.name = name;
        this.schema = schema;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isCustom() {
        return custom;
    }

    /**
     * Throws NullPointerException when the JSON had no schema, so callers must check hasSchema
     * first.
     */
    public String getType() {
        return schema.type;
    }

    /**
     * Needs the same hasSchema check as getType.
     */
    public String getCustomUri() {
        return schema.custom;
    }

    public boolean hasSchema() {
        return schema != null;
    }

    public static class Schema {
        @JsonProperty("type")
        String type;

        @JsonProperty("custom")
        String custom;
    }
}
