package com.melnevo.index.merge_request.metrics;

import org.jspecify.annotations.Nullable;

import com.melnevo.commons.links.MelnevoLinkProvider;

/** The assessment of one metric of a merge request, shown as a badge. */
public interface IMergeRequestSingleMetricAssessmentEvaluationResult {

	/** Returns the title of the badge. */
	String getTitle();

	/** Returns whether the merge request changed the metric's value. */
	boolean hasDelta();

	/** Returns the URL of the badge image. */
	String createBadgeUrl(MelnevoLinkProvider linkProvider, @Nullable String incompleteBuildWarningText);
}
