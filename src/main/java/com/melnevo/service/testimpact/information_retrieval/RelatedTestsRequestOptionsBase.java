package com.melnevo.service.testimpact.information_retrieval;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.testimpact.information_retrieval.scoring.EScoringOperator;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.jspecify.annotations.Nullable;

/** Common super class of {@link RelatedTestsRequestOptions} and {@link RequirementRelatedTestsRequestOptions}. */
public abstract class RelatedTestsRequestOptionsBase implements Serializable {

	/** Necessary for JavaBean Serialization */
	@SuppressWarnings("unused")
	private static final long serialVersionUID = 1L;

	/** Select only from tests specified by the given query */
	@QueryParam("query")
	@JsonProperty
	@Parameter(description = "Select only from tests specified by the given query", allowEmptyValue = true)
	String query;

	/** Strategy for computing the score of a test for a given change. */
	@JsonProperty
	@QueryParam("scoring-operator")
	@DefaultValue("BM25")
	@Parameter(description = "Strategy to use for computing the score of a test for a given change. Default: BM25", allowEmptyValue = true)
	@Nullable
	EScoringOperator scoringOperator;

	/** Largest allowed number of provided top contributing terms. Higher values are capped to this one. */
	private static final int MAXIMUM_TOP_CONTRIBUTING_TERMS = 50;

	/**
	 * The number of the most contributing terms to list with each scored test; <code>null</code> leaves the
	 * endpoint-specific default of {@link RelatedTestSearchService}.
	 */
	@JsonProperty
	@QueryParam("provide-top-contributing-terms")
	@Parameter(description = "With each scored test, also provide the top k terms that contributed to the "
			+ "final score. Collecting them costs work for every test and every term of the change, so ask for "
			+ "them only where the explanation is read. Pass 0 for no terms. Where the parameter is unset, the "
			+ "endpoint decides: the ranking endpoints provide no terms, the CSV export fills its Explanation "
			+ "column. Values above 50 are capped at 50.")
	@Nullable
	Integer provideTopContributingTerms;

	/** Number of entries in the response list */
	@JsonProperty
	@QueryParam("limit")
	@Parameter(description = "Limit the number of returned tests to the given number. "
			+ "Default: -1, meaning that all are returned.")
	@DefaultValue("-1")
	@Nullable
	Integer limit;

	/**
	 * Needed by subclasses and deserialization; fields keep their declared or injected defaults.
	 */
	@SuppressWarnings("unused")
	@JsonCreator
	public RelatedTestsRequestOptionsBase() {
		// serialization constructor
	}

	/** The effective number of top contributing terms, where the value was left unset. */
	int topContributingTermsOr(int numberWhereUnset) {
		// Only null falls back to the endpoint default; an explicit 0 means no terms.
		int requestedTerms = Objects.requireNonNullElse(provideTopContributingTerms, numberWhereUnset);
		// Caps at 50, e.g. a request for 80 gives 50. Negative values pass through unchanged.
		return Math.min(requestedTerms, MAXIMUM_TOP_CONTRIBUTING_TERMS);
	}

	/** The end commit to which all searches refer to as a common commit for the repository state. */
	abstract public UnresolvedCommitDescriptor getEndCommit();
}
