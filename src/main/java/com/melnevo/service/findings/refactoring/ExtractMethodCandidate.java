package com.melnevo.service.findings.refactoring;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A run of statements of a method that can be extracted into a method of its own, with the variables the new method
 * needs as parameters and those it has to return.
 */
public class ExtractMethodCandidate {

	private final int startLine;

	private final int endLine;

	private final SortedSet<String> inputParameters;

	private final SortedSet<String> returnParameters;

	private final int score;

	/**
	 * Constructor.
	 *
	 * @param score
	 *            the rating of the candidate; better candidates have higher scores.
	 */
	public ExtractMethodCandidate(int startLine, int endLine, Set<String> inputParameters,
			Set<String> returnParameters, int score) {
		this.startLine = startLine;
		this.endLine = endLine;
		this.inputParameters = new TreeSet<>(inputParameters);
		this.returnParameters = new TreeSet<>(returnParameters);
		this.score = score;
	}

	/** Returns the first line of the statements. */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the last line of the statements. */
	public int getEndLine() {
		return endLine;
	}

	/** Returns the variables the extracted method needs as parameters. */
	public SortedSet<String> getInputParameters() {
		return inputParameters;
	}

	/** Returns the variables the extracted method has to return. */
	public SortedSet<String> getReturnParameters() {
		return returnParameters;
	}

	/** Returns the rating of the candidate; better candidates have higher scores. */
	public int getScore() {
		return score;
	}

	@Override
	public String toString() {
		return "lines " + startLine + "-" + endLine + " (in: " + inputParameters + ", out: " + returnParameters
				+ ", score " + score + ")";
	}
}
