package com.melnevo.index.repository.git.common;

import java.util.List;

import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;

import com.melnevo.commons.service.client.ServiceCallException;

/**
 * Fetches the build jobs (e.g. CI pipelines or commit statuses) a platform reports for the head commit of a merge
 * request, together with the include/exclude patterns that select the build jobs relevant for build completeness.
 *
 * @param <B> the platform's type of build jobs
 */
public abstract class MergeRequestBuildJobHandlerBase<B> {

	private final IncludeExcludeRegexSupport buildIncludeExcludeRegexSupport;

	protected MergeRequestBuildJobHandlerBase(IncludeExcludeRegexSupport buildIncludeExcludeRegexSupport) {
		this.buildIncludeExcludeRegexSupport = buildIncludeExcludeRegexSupport;
	}

	/** Returns the patterns that select the relevant build jobs by name. */
	public IncludeExcludeRegexSupport getBuildIncludeExcludeRegexSupport() {
		return buildIncludeExcludeRegexSupport;
	}

	/** Returns whether any include or exclude pattern is configured, i.e. whether build jobs matter at all. */
	public boolean isBuildIncludeExcludePatternSet() {
		return !buildIncludeExcludeRegexSupport.getIncludePatterns().isEmpty()
				|| !buildIncludeExcludeRegexSupport.getExcludePatterns().isEmpty();
	}

	/** Returns all build jobs the platform reports for the given commit. */
	public abstract List<B> getBuildJobs(String commit) throws ServiceCallException;
}
