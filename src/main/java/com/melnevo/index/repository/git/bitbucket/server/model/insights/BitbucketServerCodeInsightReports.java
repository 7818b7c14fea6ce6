/*
 * Page of code insight reports read from JSON; the private Jackson constructor passes the page
 * start, last-page flag and report array straight to the pagination base class, and tests can
 * build pages only through the static factory.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.insights;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPagination;

import java.util.Collection;

import org.jetbrains.annotations.TestOnly;

public class BitbucketServerCodeInsightReports extends BitbucketServerPagination<BitbucketServerCodeInsightReport> {

	@JsonCreator
	private BitbucketServerCodeInsightReports(@JsonProperty long nextPageStart,
											  @JsonProperty boolean isLastPage,
											  @JsonProperty BitbucketServerCodeInsightReport[] values) {
		super(nextPageStart, isLastPage, values);
	}

	/**
	 * Converts the collection to an array; an empty collection gives an empty page.
	 */
	@TestOnly
	public static BitbucketServerCodeInsightReports createForTesting(long nextPageStart, boolean isLastPage,
																	 Collection<BitbucketServerCodeInsightReport> values) {
		return new BitbucketServerCodeInsightReports(nextPageStart, isLastPage,
				values.toArray(new BitbucketServerCodeInsightReport[0]));
	}
}
