/*
 * Holds one project's log error counts and an optional per-path detail, both restored from JSON,
 * and turns them into comparison values. It does the conversion by calling the static converter of
 * MaintenanceLogErrorsComparisonContribution, so project-level and global log errors are turned
 * into values the same way.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.NumberInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.MaintenanceLogErrorsComparisonContribution;
import com.melnevo.index.admin.instance_comparison.util.MultisetToCounterSetDeserializer;

import java.util.Map;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.annotation.JsonDeserialize;

@IndexValueClass
public class LogErrorsComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;
	/**
	 * Counts per error key; a custom deserializer builds the CounterSet when the contribution is
	 * read back from JSON.
	 */
	@JsonDeserialize(using = MultisetToCounterSetDeserializer.class)
	@JsonProperty
	private final CounterSet<String> logErrorFrequencies;

	/**
	 * May be null when no per-path detail was recorded; it is passed to the converter as it is.
	 */
	@JsonProperty
	private final @Nullable ILogErrorsComparisonDetailContribution detail;

	/** Creates a new {@link LogErrorsComparisonContribution}. */
	@JsonCreator
	public LogErrorsComparisonContribution(@JsonProperty String contributor, @JsonProperty String project,
			@JsonProperty CounterSet<String> logErrorFrequencies,
			@JsonProperty @Nullable ILogErrorsComparisonDetailContribution detail) {
		super(contributor, project);
		this.logErrorFrequencies = logErrorFrequencies;
		this.detail = detail;
	}

	@Override
	public Map<String, NumberInstanceComparisonValue> getValues(ComparisonContext context) {
		// The comparison context is not used; the result depends only on the stored counts, the
		// detail and the contributor.
		return MaintenanceLogErrorsComparisonContribution.convertToComparisonValueMap(logErrorFrequencies, detail,
				contributor);
	}
}
