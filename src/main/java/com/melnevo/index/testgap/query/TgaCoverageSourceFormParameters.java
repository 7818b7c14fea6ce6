/*
 * Holds which test coverage partitions and projects a form request selects: the JAX-RS runtime
 * fills the three annotated fields from form values, and the interface getters return them
 * unchanged.
 */
package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;

import java.util.List;

/**
 * Form parameters to provide the information which partitions (or projects) contain the tests.
 */
public class TgaCoverageSourceFormParameters implements ITgaCoverageSourceParameter {

	/**
	 * If the form omits this value, the default string "false" is converted, so the flag is false.
	 */
	@FormParam("all-partitions")
	@DefaultValue("false")
	@Parameter(description = "If this is true, all available test coverage partitions are considered.")
	private boolean allPartitions;

	/**
	 * Each repeated "partitions" entry in the form becomes one element of this list.
	 */
	@FormParam("partitions")
	@Parameter(description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.")
	private List<String> partitions;

	@FormParam("cross-annotation-project-patterns")
	@Parameter(description = "This parameter may be given multiple times. Specifies further Melnevo projects from which to consider test coverage.")
	private List<String> crossAnnotationProjectPatterns;

	/** used by Jackson */
	@SuppressWarnings("unused")
	@JsonCreator
	public TgaCoverageSourceFormParameters() {
	}

	@Override
	public boolean useAllPartitions() {
		return allPartitions;
	}

	@Override
	public List<String> getPartitions() {
		// The bound list itself is returned, so a caller's changes alter this object's state.
		return partitions;
	}

	@Override
	public List<String> getCrossAnnotationProjectPatterns() {
		return crossAnnotationProjectPatterns;
	}
}
