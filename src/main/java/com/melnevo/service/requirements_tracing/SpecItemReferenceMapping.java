package com.melnevo.service.requirements_tracing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issue_reference.SpecItemCodeReference;
import com.melnevo.index.issue_reference.SpecItemTestExecutionReference;
import com.melnevo.index.tests.PartitionAndTestExecutionResult;
import com.melnevo.wia.SpecItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.SetMap;

/**
 * Maps the links on the spec items to all other types of links (e.g. to related issues)
 */
/* package */ class SpecItemReferenceMapping {
	/**
	 * Maps Spec Items (keys) to References from code to themselves (values)
	 */
	@JsonProperty
	private final Map<String, List<SpecItemCodeReference>> codeReferencesBySpecItem;
	/**
	 * Maps Spec Items (keys) to references from test executions to themselves (values)
	 */
	@JsonProperty
	private final Map<String, ArrayList<SpecItemTestExecutionReference>> testExecutionReferencesBySpecItem;
	/**
	 * Contains all spec items of current mapping definition
	 */
	@JsonProperty
	private final List<SpecItem> specItems;

	/**
	 * Maps test uniform path (keys) to test executions results (values)
	 */
	@JsonProperty
	private final SetMap<String, PartitionAndTestExecutionResult> testResultsByTestUniformPath;

	/**
	 * Jackson creator; fields are stored as given, without copies or null checks, so callers must
	 * not mutate the passed collections afterwards.
	 */
	@JsonCreator
	public SpecItemReferenceMapping(@JsonProperty Map<String, List<SpecItemCodeReference>> codeReferencesBySpecItem,
									@JsonProperty Map<String, ArrayList<SpecItemTestExecutionReference>> testExecutionReferencesBySpecItem,
									@JsonProperty List<SpecItem> specItems,
									@JsonProperty SetMap<String, PartitionAndTestExecutionResult> testResultsByTestUniformPath) {
		this.codeReferencesBySpecItem = codeReferencesBySpecItem;
		this.testExecutionReferencesBySpecItem = testExecutionReferencesBySpecItem;
		this.specItems = specItems;
		this.testResultsByTestUniformPath = testResultsByTestUniformPath;
	}

	/**
	 * Returns the internal map itself, not a copy, so changes by the caller alter this mapping.
	 * The same holds for the other getters.
	 */
	public Map<String, List<SpecItemCodeReference>> getCodeReferencesBySpecItem() {
		return codeReferencesBySpecItem;
	}

	/**
	 * Values are ArrayList rather than List, fixing the concrete type Jackson creates when
	 * deserializing.
	 */
	public Map<String, ArrayList<SpecItemTestExecutionReference>> getTestExecutionReferencesBySpecItem() {
		return testExecutionReferencesBySpecItem;
	}

	/**
	 * Test results by uniform path are serialized but have no getter and are only reachable
	 * through JSON.
	 */
	public List<SpecItem> getSpecItems() {
		return specItems;
	}


}
