package com.melnevo.service.requirements_tracing.imported_links_resolution;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import org.jspecify.annotations.Nullable;

/**
 * Minimal spec item metadata: the {@code subject} and the work item type info.
 */
public record SpecItemInfo(@JsonProperty @Nullable String subject,
						   @JsonProperty @Nullable MelnevoIssueTypeInfo typeInfo) {

    /**
     * Both fields may be null, for example when a parent item has no subject or its type could not
     * be determined.
     */
    @JsonCreator
    public SpecItemInfo {
    }
}
