/*
 * Wraps an array of annotations so they form a single JSON body.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.insights;

import com.fasterxml.jackson.annotation.JsonProperty;

public record BitbucketServerCodeInsightAnnotations(
		@JsonProperty BitbucketServerCodeInsightAnnotation[] annotations) {

	/**
	 * Convenience form that carries exactly one annotation.
	 */
	public BitbucketServerCodeInsightAnnotations(BitbucketServerCodeInsightAnnotation annotation) {
		this(new BitbucketServerCodeInsightAnnotation[]{annotation});
	}
}
