/*
 * Holds, for JSON exchange, the code references for each specification item key, the specification
 * items themselves, and the test results for each test uniform path. Jackson builds instances
 * through the annotated constructor, and the getters return the stored objects. The property name
 * constants tie the serialized keys to the constructor's parameters.
 */
package com.melnevo.service.requirements_tracing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.SpecItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.melnevo.index.issue_reference.SpecItemCodeReference;
import com.melnevo.index.tests.PartitionAndTestExecutionResult;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Represents a mapping with specification items as keys and corresponding code references and test results.
 */
@ExportToTypeScript
class SpecItemCodeMapping {

    /**
     * Each constant is used by both a field annotation and a constructor parameter, so renaming
     * one changes the JSON key written and the key read back in step.
     */
    private static final String CODE_REFERENCES_BY_SPEC_ITEM_PROPERTY = "codeReferencesBySpecItem";
    private static final String SPEC_ITEMS_PROPERTY = "specItems";
    private static final String TEST_RESULTS_BY_TEST_UNIFORM_PATH_PROPERTY = "testResultsByTestUniformPath";

    /**
     * Map that contains the code references of each specification item.
     */
    @JsonProperty(CODE_REFERENCES_BY_SPEC_ITEM_PROPERTY)
    private final Map<String, ArrayList<SpecItemCodeReference>> codeReferencesBySpecItem;

    /**
     * List that contains the specification items.
     */
    @JsonProperty(SPEC_ITEMS_PROPERTY)
    private final List<SpecItem> specItems;

    /**
     * Set map that contains all {@link PartitionAndTestExecutionResult}s for each test uniform path.
     */
    @JsonProperty(TEST_RESULTS_BY_TEST_UNIFORM_PATH_PROPERTY)
    private final SetMap<String, PartitionAndTestExecutionResult> testResultsByTestUniformPath;

    /**
     * Jackson binds each parameter by its property name rather than by position.
     */
    @JsonCreator
    public SpecItemCodeMapping(
            @JsonProperty(CODE_REFERENCES_BY_SPEC_ITEM_PROPERTY) Map<String, ArrayList<SpecItemCodeReference>> codeReferencesBySpecItem,
            @JsonProperty(SPEC_ITEMS_PROPERTY) List<SpecItem> specItems,
            @JsonProperty(TEST_RESULTS_BY_TEST_UNIFORM_PATH_PROPERTY) SetMap<String, PartitionAndTestExecutionResult> testResultsByTestUniformPath) {
        // The arguments are kept by reference and not copied, so later changes made by the caller
        // show through the getters.
        this.codeReferencesBySpecItem = codeReferencesBySpecItem;
        this.specItems = specItems;
        this.testResultsByTestUniformPath = testResultsByTestUniformPath;
    }

    public Map<String, ArrayList<SpecItemCodeReference>> getCodeReferencesBySpecItem() {
        return codeReferencesBySpecItem;
    }

    public List<SpecItem> getSpecItems() {
        return specItems;
    }
}
