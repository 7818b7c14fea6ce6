/*
 * Jackson builds one page of a repository's webhook list through this constructor, which passes
 * the paging fields and the page's webhooks unchanged to the shared pagination base.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.web_hooks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPagination;

/** One page of the webhooks of a Bitbucket Server repository. */
public class BitbucketServerWebHooks extends BitbucketServerPagination<BitbucketServerWebHook> {

	@JsonCreator
	protected BitbucketServerWebHooks(@JsonProperty long nextPageStart, @JsonProperty boolean isLastPage,
			@JsonProperty BitbucketServerWebHook[] values) {
		super(nextPageStart, isLastPage, values);
	}
}
