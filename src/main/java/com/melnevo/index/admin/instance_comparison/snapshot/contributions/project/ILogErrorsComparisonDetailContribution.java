package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IDetailedInstanceComparisonContribution;

/**
 * The log entries behind the error counts of a {@link LogErrorsComparisonContribution}; the JSON type name tells which
 * log they come from.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		@JsonSubTypes.Type(value = ParseLogErrorsComparisonDetailContribution.class, name = "parse"),
		@JsonSubTypes.Type(value = WorkerLogErrorsComparisonDetailContribution.class, name = "worker")
})
interface ILogErrorsComparisonDetailContribution extends IDetailedInstanceComparisonContribution {
}
