/*
 * Holds a project's repository log entries, copied at construction and kept as a JSON property,
 * yet its getValues reports no values. As a result, this contribution adds nothing to the
 * value-based comparison of the two instances.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IInstanceComparisonValue;
import com.melnevo.index.repository.RepositoryLogEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public class RepositoryActivityComparisonContribution extends
		ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;
	@JsonProperty
	private final List<RepositoryLogEntry> repositoryLogEntries;

	/** Creates a new {@link RepositoryActivityComparisonContribution}. */
	@JsonCreator
	public RepositoryActivityComparisonContribution(@JsonProperty String contributor, @JsonProperty String project,
			@JsonProperty List<RepositoryLogEntry> repositoryLogEntries) {
		super(contributor, project);
		// The copy keeps later changes to the caller's list out of this object; a null list makes
		// the ArrayList constructor throw NullPointerException.
		this.repositoryLogEntries = new ArrayList<>(repositoryLogEntries);
	}

	@Override
	public Map<String, ? extends IInstanceComparisonValue> getValues(ComparisonContext context) {
		// Always empty, so no key from this contribution reaches the comparison.
		return Collections.emptyMap();
	}
}
