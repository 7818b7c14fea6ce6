package com.melnevo.service.issues;

import com.melnevo.service.framework.cache.etag.CombiningContributor;

import java.util.List;

/**
 * ETag contributor for responses that depend on issues: combines the last changes of the issues, the issue metrics
 * and the issue queries.
 */
public class IssueContributor extends CombiningContributor {

	/** Constructor. */
	public IssueContributor() {
		super(List.of(new IssuesLastUpdatedContributor(), new IssueMetricsLastUpdatedContributor(),
				new IssueQueriesLastUpdatedContributor()));
	}

	/**
	 * ETag contributor for responses that depend on the issues only (not on issue metrics or queries).
	 */
	public static class IssuesLastUpdatedContributor extends com.melnevo.service.issues.IssuesLastUpdatedContributor {
		// same as the top-level contributor, under the name used in cache annotations
	}
}
