package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The link templates of a connector's code collaboration platform.
 *
 * @param commitLinkTemplate
 *            the template of links to a commit
 * @param commitInMergeRequestLinkTemplate
 *            the template of links to a commit within a merge request
 */
public record ProjectPlatformLinks(@JsonProperty("commitLinkTemplate") String commitLinkTemplate,
		@JsonProperty("commitInMergeRequestLinkTemplate") String commitInMergeRequestLinkTemplate) {
}
