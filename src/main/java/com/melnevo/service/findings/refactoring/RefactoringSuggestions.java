/*
 * Bundles the suggestions for one method with that method's start and end lines for JSON transfer.
 * The list is copied in the constructor, which keeps the order in which the suggestions were
 * given.
 */
package com.melnevo.service.findings.refactoring;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RefactoringSuggestions {

	@JsonProperty
	private final List<RefactoringSuggestion> refactoringSuggestions;
	@JsonProperty
	private final int methodStartLine;
	@JsonProperty
	private final int methodEndLine;

	@JsonCreator
	public RefactoringSuggestions(@JsonProperty Collection<RefactoringSuggestion> refactoringSuggestions,
			@JsonProperty int methodStartLine,
			@JsonProperty int methodEndLine) {
		// The ArrayList copy keeps duplicates and order; a null collection throws
		// NullPointerException.
		this.refactoringSuggestions = new ArrayList<>(refactoringSuggestions);
		this.methodStartLine = methodStartLine;
		this.methodEndLine = methodEndLine;
	}

	/**
	 * The method lines have no getters and reach JSON only through the annotated fields.
	 */
	public List<RefactoringSuggestion> getRefactoringSuggestions() {
		return refactoringSuggestions;
	}
}
