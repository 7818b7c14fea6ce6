/*
 * Comparison result for checks that belong to no project: it passes its contributor and three
 * entry lists to the base unchanged and always reports one fixed placeholder project.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * {@link InstanceComparisonResultBase} for the global instance comparison.
 */
@IndexValueClass
public final class GlobalComparisonResult extends InstanceComparisonResultBase {

	@Serial
	private static final long serialVersionUID = 1L;

	@JsonCreator
	public GlobalComparisonResult(@JsonProperty String contributor,
								  @JsonProperty List<InstanceComparisonDiffEntryBase<?>> onlyInLocalInstance,
								  @JsonProperty List<InstanceComparisonDiffEntryBase<?>> onlyInRemoteInstance,
								  @JsonProperty List<InstanceComparisonDiffEntryBase<?>> diffs) {
		super(contributor, onlyInLocalInstance, onlyInRemoteInstance, diffs);
	}

	/** Dummy project used for global checks */
	@Override
	public String getProject() {
		// A constant value means every global result is grouped under the same project key, for
		// example in the metadata's contributors-by-project map.
		return "##maintenance##";
	}

	@Override
	public String toString() {
		// Leaves out the contributor.
		return "GlobalComparisonResult{" + "onlyInLocalInstance=" + onlyInLocalInstance + ", onlyInRemoteInstance="
				+ onlyInRemoteInstance + ", diffs=" + diffs + '}';
	}
}
