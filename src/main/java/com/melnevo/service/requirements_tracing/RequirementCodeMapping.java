/*
 * Holds two maps, both keyed by requirement ID: one to the code references of each requirement and
 * one to the requirement items. Jackson reads and writes it, and the type is exported to
 * TypeScript. The fields are final, but the maps are stored as passed in, without copying.
 */
package com.melnevo.service.requirements_tracing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issue_reference.SpecItemCodeReference;
import com.melnevo.wia.SpecItem;

import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Provides a mapping from requirement IDs to their associated code references and additional requirement information.
 */
@ExportToTypeScript
class RequirementCodeMapping {

    /**
     * This constant names both the field and the constructor parameter, so reading and writing use
     * the same JSON key.
     */
    private static final String CODE_REFERENCES_BY_REQUIREMENT_PROPERTY = "codeReferencesByRequirement";

    private static final String REQUIREMENTS_BY_ID_PROPERTY = "requirementsById";

    @JsonProperty(CODE_REFERENCES_BY_REQUIREMENT_PROPERTY)
    final Map<String, List<SpecItemCodeReference>> codeReferencesByRequirement;

    @JsonProperty(REQUIREMENTS_BY_ID_PROPERTY)
    final Map<String, SpecItem> requirementsById;

    /**
     * Jackson builds instances through this constructor and matches JSON keys by annotation, not
     * by Java parameter names.
     */
    @JsonCreator
    RequirementCodeMapping(
            @JsonProperty(CODE_REFERENCES_BY_REQUIREMENT_PROPERTY) Map<String, List<SpecItemCodeReference>> referencesByRequirementId,
            @JsonProperty(REQUIREMENTS_BY_ID_PROPERTY) Map<String, SpecItem> requirementsById) {
        // The parameter name differs from the field name, but both use the same JSON key.
        this.codeReferencesByRequirement = referencesByRequirementId;
        this.requirementsById = requirementsById;
    }
}
