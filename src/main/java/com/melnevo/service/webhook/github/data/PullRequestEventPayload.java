package com.melnevo.service.webhook.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;

import org.jspecify.annotations.Nullable;

/**
 * Represents the payload included in <a href="https://docs.github.com/en/webhooks/webhook-events-and-payloads?actionType=closed#pull_request">
 * pull request webhook events</a>.
 * <p>
 * Note that we are only interested in the commits of the pull request, so this payload does not include most information
 * that might usually be included in such a payload.
 *
 * @param action      The kind of activity.
 * @param number      The number of the pull request on its repository.
 * @param repository  The repository on which the pull request has been updated.
 * @param pullRequest Information about the pull request itself.
 * @param before      The SHA of the pull request's head commit on GitHub before the event.
 *                    Only sent for the following actions: synchronize
 *                    See 'https://docs.github.com/en/webhooks/webhook-events-and-payloads?actionType=closed#pull_request'
 */
public record PullRequestEventPayload(@JsonProperty String action, @JsonProperty long number, @JsonProperty
RepositoryPayload repository, @JsonProperty("pull_request") GitHubPullRequest pullRequest, @JsonProperty @Nullable
String before) {
}
