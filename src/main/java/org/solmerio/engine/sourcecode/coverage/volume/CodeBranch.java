package org.solmerio.engine.sourcecode.coverage.volume;

import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** A branch of the code (e.g. the then-part of an if) with the lines of its scope and the decision leading to it. */
public class CodeBranch implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The first line of the branch's scope. */
	private final int startLine;

	/** The last line of the branch's scope. */
	private final int endLine;

	/** The name of the branch (e.g. "if (x > 0): true"), or {@code null} if unknown. */
	private final @Nullable String decision;

	/** Constructor. */
	public CodeBranch(int startLine, int endLine, @Nullable String decision) {
		this.startLine = startLine;
		this.endLine = endLine;
		this.decision = decision;
	}

	/** Returns the first line of the branch's scope. */
	public int getStartLine() {
		return startLine;
	}

	/** Returns the last line of the branch's scope. */
	public int getEndLine() {
		return endLine;
	}

	/** Returns the name of the branch, or {@code null} if unknown. */
	public @Nullable String getDecision() {
		return decision;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof CodeBranch branch && branch.startLine == startLine && branch.endLine == endLine
				&& Objects.equals(branch.decision, decision);
	}

	@Override
	public int hashCode() {
		return Objects.hash(startLine, endLine, decision);
	}

	@Override
	public String toString() {
		return decision + " [" + startLine + "-" + endLine + "]";
	}
}
