/*
 * Holds a finished test gap treemap together with its state counts, ratio, end commit, baseline,
 * used partitions, cross-annotation projects and assessment type, so they can be sent as JSON. All
 * fields are final and set once through the Jackson creator constructor. Only some of them have
 * getters, so the end commit, baseline and assessment type reach callers only through
 * serialization.
 */
package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Wraps a {@link TgaMethodTreeMapNode} */
public class TestGapTreeMapWrapper {

	@JsonProperty
	private final TgaMethodTreeMapNode treemap;

	@JsonProperty
	private final CounterSet<ETestGapState> stateCounter;

	@JsonProperty
	private final double ratio;

	@JsonProperty
	private final CommitDescriptor endCommit;

	@JsonProperty
	private final long baselineTimestamp;

	@JsonProperty
	private final List<String> usedPartitions;

	@JsonProperty
	private final Collection<PublicProjectId> usedCrossAnnotationProjects;

	@JsonProperty
	private final ETgaAssessmentType tgaAssessmentType;

	/**
	 * Jackson calls this constructor when reading JSON, which is why the fields can stay final.
	 */
	@JsonCreator
	public TestGapTreeMapWrapper(@JsonProperty TgaMethodTreeMapNode treemap,
			@JsonProperty CounterSet<ETestGapState> stateCounter, @JsonProperty double ratio,
			@JsonProperty CommitDescriptor endCommit, @JsonProperty long baselineTimestamp,
			@JsonProperty List<String> usedPartitions, @JsonProperty Collection<PublicProjectId> usedCrossAnnotationProjects,
			@JsonProperty ETgaAssessmentType tgaAssessmentType) {
		this.treemap = treemap;
		this.stateCounter = stateCounter;
		this.ratio = ratio;
		this.endCommit = endCommit;
		this.baselineTimestamp = baselineTimestamp;
		this.usedPartitions = usedPartitions;
		this.usedCrossAnnotationProjects = usedCrossAnnotationProjects;
		this.tgaAssessmentType = tgaAssessmentType;
	}

	public TgaMethodTreeMapNode getTreemap() {
		return treemap;
	}

	public CounterSet<ETestGapState> getStateCounter() {
		return stateCounter;
	}

	/**
	 * The field is a primitive double, so the boxed value returned here is never null.
	 */
	public Double getRatio() {
		return ratio;
	}

	public List<String> getUsedPartitions() {
		return usedPartitions;
	}

	public Collection<PublicProjectId> getUsedCrossAnnotationProjects() {
		return usedCrossAnnotationProjects;
	}
}
