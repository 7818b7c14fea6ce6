package com.melnevo.index.merge_request.metrics;

import org.jspecify.annotations.Nullable;

import com.melnevo.commons.links.MelnevoLinkProvider;

/** The assessment of the metrics of a metric threshold group for a merge request, shown as a badge. */
public interface IMergeRequestMetricGroupEvaluationResult {

	/** Returns the title of the badge. */
	String getTitle();

	/** Returns the URL of the badge image. */
	String createBadgeUrl(MelnevoLinkProvider linkProvider, @Nullable String incompleteBuildWarningText);
}
