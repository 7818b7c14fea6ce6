package com.melnevo.index.testimpact.suggestion.change_based;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testimpact.SelectedTest;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Test selection computed by ranking tests based on semantic similarity to source code changes and how often they cover
 * the modified files.
 */
@IndexValueClass
public class ChangeBasedTestSelection implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The recorded test executions that cover the changed files and can be found most similar to changes between a base
	 * and the head commit as a score.
	 */
	@JsonProperty
	private final List<SelectedTest> coveringTestExecutions;

	/**
	 * A list of test implementations related to changes between a base and the head commit, providing the matching
	 * details between the test implementations and the changes.
	 */
	@JsonProperty
	private final List<TestScoringDetails> relatedTestImplementations;

	/**
	 * All tokens extracted from the changes between a base and the head commit and linked issues.
	 */
	@JsonProperty
	private final Set<String> changeTerms;

	/**
	 * Whether the data in {@link #changeTerms} includes data from the text of the issues linked to the source code
	 * changes.
	 */
	@JsonIgnore
	private final boolean changeTermsIncludeIssueText;

	/** Constructor without {@link #changeTermsIncludeIssueText}, which defaults to false. */
	@JsonCreator
	public ChangeBasedTestSelection(@JsonProperty List<SelectedTest> coveringTestExecutions,
									@JsonProperty List<TestScoringDetails> relatedTestImplementations,
									@JsonProperty Set<String> changeTerms) {
		// Issue-text inclusion is not serialized (JsonIgnore), so deserialized instances always
		// report false.
		this(coveringTestExecutions, relatedTestImplementations, changeTerms, false);
	}

	public ChangeBasedTestSelection(List<SelectedTest> coveringTestExecutions,
			List<TestScoringDetails> relatedTestImplementations, Set<String> changeTerms, boolean changeTermsIncludeIssueText) {
		// The lists and the term set must be non-null. Empty is allowed and stands for "nothing
		// found".
		CCSMAssert.isNotNull(coveringTestExecutions);
		CCSMAssert.isNotNull(relatedTestImplementations);
		CCSMAssert.isNotNull(changeTerms);

		this.coveringTestExecutions = coveringTestExecutions;
		this.relatedTestImplementations = relatedTestImplementations;
		this.changeTerms = changeTerms;
		this.changeTermsIncludeIssueText = changeTermsIncludeIssueText;
	}

	/**
	 * @see #coveringTestExecutions
	 */
	public List<SelectedTest> getCoveringTestExecutions() {
		return coveringTestExecutions;
	}

	/**
	 * @see #relatedTestImplementations
	 */
	public List<TestScoringDetails> getRelatedTestImplementations() {
		return relatedTestImplementations;
	}

	/**
	 * @see #changeTerms
	 */
	public Set<String> getChangeTerms() {
		return changeTerms;
	}

	public boolean includesIssueText() {
		return changeTermsIncludeIssueText;
	}

	/**
	 * This strips the change terms and every test's match explanation, but keeps the covering
	 * executions and the issue-text flag. The flag can then be true while the term set is empty.
	 */
	public ChangeBasedTestSelection withoutChangeWords() {
		return new ChangeBasedTestSelection(coveringTestExecutions,
				CollectionUtils.map(relatedTestImplementations, TestScoringDetails::withoutMatchExplanation), Set.of(),
				changeTermsIncludeIssueText);
	}
}
