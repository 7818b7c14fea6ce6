/*
 * Holds one extract-method suggestion for JSON transfer: a line range plus the names of the values
 * passed into and returned from the extracted code. Jackson builds it through the annotated
 * constructor, and code builds it from an ExtractMethodCandidate.
 */
package com.melnevo.service.findings.refactoring;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class RefactoringSuggestion {

	@JsonProperty
	private final int startLine;
	@JsonProperty
	private final int endLine;
	@JsonProperty
	private final Set<String> inputParameters;
	@JsonProperty
	private final Set<String> returnParameters;

	@JsonCreator
	public RefactoringSuggestion(@JsonProperty int startLine,
			@JsonProperty int endLine,
			@JsonProperty Collection<String> inputParameters,
			@JsonProperty Collection<String> returnParameters) {

		this.startLine = startLine;
		this.endLine = endLine;
		// Copying into HashSets removes duplicate names and drops the original order; a null
		// collection makes the HashSet constructor throw NullPointerException.
		this.inputParameters = new HashSet<>(inputParameters);
		this.returnParameters = new HashSet<>(returnParameters);
	}

	/**
	 * This delegates to the creator constructor, so candidate data gets the same set copies.
	 */
	public RefactoringSuggestion(ExtractMethodCandidate candidate) {
		this(candidate.getStartLine(), candidate.getEndLine(),
				candidate.getInputParameters(), candidate.getReturnParameters());
	}

	public int getStartLine() {
		return startLine;
	}

	public int getEndLine() {
		return endLine;
	}

	/**
	 * This returns the stored set itself, so changes made by a caller alter this suggestion.
	 */
	public Set<String> getInputParameters() {
		return inputParameters;
	}

	public Set<String> getReturnParameters() {
		return returnParameters;
	}
}
