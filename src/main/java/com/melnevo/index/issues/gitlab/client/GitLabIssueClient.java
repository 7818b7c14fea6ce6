package com.melnevo.index.issues.gitlab.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.issues.gitlab.client.model.GitLabIssue;
import com.melnevo.index.issues.gitlab.client.model.GitLabIssueStateEvent;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

import retrofit2.Call;

/**
 * Client for the GitLab issue REST API. List results are returned as lazy streams that follow the
 * server's pagination links.
 */
public class GitLabIssueClient {

	private final IGitLabIssueApi gitlab;

	public GitLabIssueClient(String baseUrl, String accessToken, Logger interactionLogger) {
		gitlab = Retrofit.builder(baseUrl)
				.withBearerAuthentication(accessToken)
				.withInteractionLogger(interactionLogger)
				.create(IGitLabIssueApi.class);
	}

	/**
	 * Issue IDs are the per-project IIDs, not the global IDs. All labels and all update times are
	 * included.
	 */
	public Set<String> retrieveAllIssueIds(String project) throws ServiceCallException {
		IStreamWithException<GitLabIssue, ServiceCallException> issues = getIssues(project,
				CollectionUtils.emptyList(), null);

		return issues.map(GitLabIssue::issueId)
				.map(String::valueOf)
				.collect(Collectors.toSet());
	}

	/**
	 * Creates a new issue without a description.
	 */
	@TestOnly
	public void createIssue(String project, String issueTitle) throws ServiceCallException {
		createIssue(project, issueTitle, null);
	}

	/**
	 * Creates a new issue with the given {@code issueTitle} and {@code issueDescription}. If {@code issueDescription
	 * == null}, the resulting issue will not have a description.
	 */
	@TestOnly
	public void createIssue(String project, String issueTitle, String issueDescription) throws ServiceCallException {
		gitlab.createProjectIssue(project, issueTitle, issueDescription);
	}

	/**
	 * Deletes the issue with {@code issueId} in the given {@code project}.
	 */
	@TestOnly
	public void deleteIssue(String project, Integer issueId) throws ServiceCallException {
		gitlab.deleteProjectIssue(project, issueId);
	}

	/**
	 * Queries all issues in the given {@code project}.
	 *
	 * @param labels The labels for which to query issues, issues with any of those labels are returned. If empty,
	 * will query issues with any label. Filtering for no labels is not supported.
	 * @param updatedAfter Only returns issues updated at or after the given timestamp. Can be null to return all
	 * issues ever.
	 */
	public IStreamWithException<GitLabIssue, ServiceCallException> getIssues(
			String project, Collection<String> labels, @Nullable Instant updatedAfter) {

		// An empty label filter needs one unfiltered query, because querying per label would
		// return nothing.
		if (labels.isEmpty()) {
			return getPaginatedResults(
					gitlab.getProjectIssues(project, Collections.emptyList(), updatedAfter),
					gitlab::getNextProjectIssues);
		}

		// One query per label, because a single GitLab query with several labels only matches
		// issues that carry all of them. An issue with two of the labels shows up in both result
		// sets, so duplicates are dropped by global ID.
		return IStreamWithException
				.wrap(labels.stream())
				.withException(ServiceCallException.class)
				.flatMap(label -> getPaginatedResults(
						gitlab.getProjectIssues(project, List.of(label), updatedAfter),
						gitlab::getNextProjectIssues))
				.distinctBy(GitLabIssue::id);
	}

	/**
	 * Returns all state change events for the given {@code issue}.
	 */
	public IStreamWithException<GitLabIssueStateEvent, ServiceCallException> getStateChangeEvents(GitLabIssue issue) {
		// The numeric project ID works wherever a project path is accepted, so the issue's own ID
		// is enough to address it.
		return getStateChangeEvents(String.valueOf(issue.projectId()), issue.issueId());
	}

	/**
	 * Returns all state change events for the given issue.
	 *
	 * @param projectIdOrPath The project ID or full path (e.g. {@code group/project-name}).
	 * @param issueId Also called the "IID" in the GitLab REST API, this is the {@code issueId} field of
	 * {@link GitLabIssue}.
	 */
	public IStreamWithException<GitLabIssueStateEvent, ServiceCallException> getStateChangeEvents(
			String projectIdOrPath, long issueId) {
		return getPaginatedResults(
				gitlab.getIssueStateEvents(projectIdOrPath, issueId),
				gitlab::getNextIssueStateEvents);
	}

	/**
	 * The first page comes from the initial request. Each further page is fetched by handing the
	 * follow-up function the next-page URL, and pages load only as the stream is consumed.
	 */
	private <T> IStreamWithException<T, ServiceCallException> getPaginatedResults(
			Call<? extends Iterable<T>> initialRequest, Function<String, Call<? extends Iterable<T>>> followupRequest) {
		return IStreamWithException
				.of(new PaginatedServiceCallStreamSource<>(initialRequest, followupRequest));
	}

}
