package com.melnevo.index.testimpact.suggestion;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Short summary of the outcome of a finished test suggestion job. It is stored as part of the
 * {@link TestSuggestionJobRun} in the {@link TestSuggestionJobsIndex} (via Java serialization) and sent to clients as
 * JSON.
 * <p>
 * The implementations have disjoint property sets, so the concrete type is deduced from the JSON properties and no
 * extra type property appears in the JSON.
 */
@IndexValueClass
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({ @JsonSubTypes.Type(ChangeBasedJobResultSummary.class),
		@JsonSubTypes.Type(ChangeIndependentJobResultSummary.class),
		@JsonSubTypes.Type(EmbeddingClusteringJobResultSummary.class) })
public sealed interface ITestSuggestionJobResultSummary extends Serializable
		permits ChangeBasedJobResultSummary, ChangeIndependentJobResultSummary, EmbeddingClusteringJobResultSummary {
	// marker interface
}
