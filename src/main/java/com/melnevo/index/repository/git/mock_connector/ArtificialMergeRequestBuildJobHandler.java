/*
 * Builds a fixed list of completed build jobs once, from configured names, and returns that same
 * list for every commit.
 */
package com.melnevo.index.repository.git.mock_connector;

import java.util.List;

import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.index.merge_request.EMergeRequestBuildStatus;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.repository.git.common.MergeRequestBuildJobHandlerBase;

/**
 * Reports the configured build jobs as completed build jobs of every artificial merge request. Empty lines of the
 * configuration are skipped.
 */
public class ArtificialMergeRequestBuildJobHandler extends MergeRequestBuildJobHandlerBase<MergeRequestBuildJob> {

	/**
	 * Computed once in the constructor and never changed afterwards.
	 */
	private final List<MergeRequestBuildJob> buildJobs;

	public ArtificialMergeRequestBuildJobHandler(IncludeExcludeRegexSupport buildIncludeExcludeRegexSupport,
			List<String> buildJobNames) {
		super(buildIncludeExcludeRegexSupport);
		// Blank names are filtered out before trimming; for example, [" lint ", "", "  "] yields a
		// single COMPLETED job named "lint".
		buildJobs = CollectionUtils.map(CollectionUtils.filter(buildJobNames, name -> !name.isBlank()),
				name -> new MergeRequestBuildJob(name.trim(), EMergeRequestBuildStatus.COMPLETED));
	}

	@Override
	public List<MergeRequestBuildJob> getBuildJobs(String commit) {
		// The commit argument is ignored, and every call returns the same list instance.
		return buildJobs;
	}
}
