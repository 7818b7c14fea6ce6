package com.melnevo.service.webhook.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents the payload included in <a href="https://docs.github.com/en/webhooks/webhook-events-and-payloads?actionType=created#push">
 * {@code push} webhook events</a> dispatched when commits to a repository are pushed.
 * <p>
 * Note that we are only interested in the commits of the push, so this payload does not include most information
 * that might usually be included in such a payload.
 *
 * @param repository Information about the repository to which the commits were pushed.
 */
public record PushEventPayload(@JsonProperty RepositoryPayload repository) {}
