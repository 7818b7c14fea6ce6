package com.melnevo.service.testimpact.information_retrieval;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testimpact.suggestion.change_based.TestScoringDetails;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Result of an {@link RelatedTestSearchService} search.
 *
 * @param matchingTestImplementations tests found for the query, in ranking order.
 * @param matchingTestsWithoutCovering the number of found test impls whose coverage does not contain any of the changed
 * 		methods
 * @param queryTerms                   Terms contained in the query issue and any changed documents.
 */
public record RelatedTestsResult(@JsonProperty List<TestScoringDetails> matchingTestImplementations,
								 @JsonProperty int matchingTestsWithoutCovering,
								 @JsonProperty Set<String> queryTerms) {

	/**
	 * Removes any words from the object, which originate from changed text content the user is not allowed to view.
	 */
	public RelatedTestsResult withoutChangeWords() {
		// Each test loses its match explanation and the query terms become empty, while ranking
		// order, scores and the uncovered-test count stay the same.
		return new RelatedTestsResult(
				CollectionUtils.map(matchingTestImplementations, TestScoringDetails::withoutMatchExplanation),
				matchingTestsWithoutCovering, Set.of());
	}
}
