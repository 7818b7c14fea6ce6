package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * SearchResult info for results from files except Markdown and PDF files.
 */
public class CodeResultInfo implements IResultInfo {
	/**
	 * text, firstLine and firstOffset are set only through the constructor and are serialized as
	 * they are.
	 */
	@JsonProperty
	private final String text;

	@JsonProperty
	private final int firstLine;

	@JsonProperty
	private final int firstOffset;

	/** The line number of each token. */
	@JsonProperty
	final List<Integer> tokens = new ArrayList<>();

	/** Constructor. */
	@JsonCreator
	public CodeResultInfo(@JsonProperty String text, @JsonProperty int firstLine,
			@JsonProperty int firstOffset) {
		this.text = text;
		this.firstLine = firstLine;
		this.firstOffset = firstOffset;
	}

	/** Returns the text. */
	public String getText() {
		return text;
	}
}
