package com.melnevo.index.repository.git.github.data;

import org.jspecify.annotations.Nullable;

/**
 * A build job of a pull request's head commit, from a check run or a commit status of the commit.
 *
 * @param name      the name of the job (check run name or status context)
 * @param completed whether the job is finished
 * @param url       a link to the job
 */
public record GitHubBuildJob(String name, boolean completed, @Nullable String url) {

	/** Creates the build job of a check run. */
	public static GitHubBuildJob of(CheckRun checkRun) {
		return new GitHubBuildJob(checkRun.name(), checkRun.status() == CheckRun.Status.COMPLETED,
				checkRun.detailsUrl());
	}

	/** Creates the build job of a commit status. */
	public static GitHubBuildJob of(GitHubCommitStatus commitStatus) {
		return new GitHubBuildJob(commitStatus.context(), commitStatus.isCompleted(), commitStatus.targetUrl());
	}
}
