/*
 * Holds one process step's optional description and two name-keyed metric maps, one numeric and
 * one of assessments, readable through Jackson and Java serialization. The constructor rejects any
 * metric name that appears in both maps. That check lets getAllMetrics merge the two maps into one
 * without one value hiding another. The getters fall back to empty maps when a field is null. A
 * static helper classifies a uniform path as a process artifact when it converts to a non-code
 * path.
 */
package com.melnevo.index.external;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.Nullable;

/**
 * Metric data for a single process step.
 */
@IndexValueClass(containedInBackup = true)
public class ExternalProcessStepInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private @Nullable String description;

	@JsonProperty
	private final Map<String, Number> numericMetrics = new HashMap<>();

	@JsonProperty
	private final Map<String, Assessment> assessmentMetrics = new HashMap<>();

	@JsonCreator
	public ExternalProcessStepInfo(
			@JsonProperty @Nullable String description,
			@JsonProperty Map<String, Number> numericMetrics,
			@JsonProperty Map<String, Assessment> assessmentMetrics
	) {
		// Sets.intersection gives a view of the shared keys, e.g. numeric {a, b} and assessment
		// {b} give {b}, so construction fails with IllegalArgumentException naming b; a null map
		// fails here already when its keySet is read.
		Set<String> duplicateKeys = Sets.intersection(numericMetrics.keySet(), assessmentMetrics.keySet());
		Preconditions.checkArgument(duplicateKeys.isEmpty(), "Found duplicate keys: %s", duplicateKeys);
		this.description = description;
		// The entries are copied into this object's own maps, so later changes to the caller's
		// maps do not reach it.
		this.numericMetrics.putAll(numericMetrics);
		this.assessmentMetrics.putAll(assessmentMetrics);
	}

	public @Nullable String getDescription() {
		return description;
	}

	public void setDescription(@Nullable String description) {
		this.description = description;
	}

	public Map<String, Number> getNumericMetrics() {
		// just in case Jackson creates an object using its own internal logic that does not correctly initialize the map
		if (numericMetrics == null) {
			// The fresh map is not stored, so anything a caller puts into it is lost.
			return new HashMap<>();
		}
		return numericMetrics;
	}

	public Map<String, Assessment> getAssessmentMetrics() {
		// just in case Jackson creates an object using its own internal logic that does not correctly initialize the map
		if (assessmentMetrics == null) {
			return new HashMap<>();
		}
		return assessmentMetrics;
	}

	public Map<String, Object> getAllMetrics() {
		// The capacity is the sum of both sizes; with disjoint keys, e.g. 3 numeric and 2
		// assessment metrics give 5 entries, and a key later added to both maps keeps the
		// assessment value because that map is copied second.
		Map<String, Object> allMetrics = HashMap.newHashMap(getNumericMetrics().size() + getAssessmentMetrics().size());
		allMetrics.putAll(getNumericMetrics());
		allMetrics.putAll(getAssessmentMetrics());
		return allMetrics;
	}

	public static boolean isProcessArtifactPath(String uniformPath) {
		return UniformPathCompatibilityUtil.convert(uniformPath).isNonCodePath();
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
