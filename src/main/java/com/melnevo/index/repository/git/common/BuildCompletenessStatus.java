package com.melnevo.index.repository.git.common;

import java.util.List;

import com.melnevo.index.merge_request.MergeRequestBuildJob;

/**
 * Whether the builds relevant for voting on a merge request are complete, and which build jobs are relevant.
 *
 * @param isBuildComplete   whether all relevant build jobs are finished
 * @param relevantBuildJobs the build jobs of the head commit that are relevant for voting
 */
public record BuildCompletenessStatus(boolean isBuildComplete, List<MergeRequestBuildJob> relevantBuildJobs) {
}
