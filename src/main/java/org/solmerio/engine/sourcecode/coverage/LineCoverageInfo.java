package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;
import java.util.Objects;
import java.util.stream.IntStream;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.region.RegionSet;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The line coverage of one file: for each coverable line whether it is fully, partially or not covered, together
 * with the timestamps of the upload and of the code the coverage was measured on (-1 if unknown). A line has at most
 * one coverage; adding coverage for a line keeps the stronger one.
 */
public class LineCoverageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Marks an unknown timestamp. */
	public static final long UNKNOWN_TIMESTAMP = -1;

	/** The timestamp of the upload of the coverage. */
	@JsonProperty("uploadCommitTimestamp")
	private long uploadCommitTimestamp;

	/** The timestamp of the code the coverage was measured on. */
	@JsonProperty("codeCommitTimestamp")
	private long codeCommitTimestamp;

	/** The branch of the coverage, if known. */
	@JsonProperty("branchName")
	private @Nullable String branchName;

	/** Whether the coverage was only measured per method (all lines of a method share its coverage). */
	@JsonProperty("methodAccurate")
	private boolean methodAccurate;

	/** The fully covered lines. */
	@JsonProperty("fullyCoveredLines")
	private final CompactLines fullyCoveredLines = new CompactLines();

	/** The partially covered lines. */
	@JsonProperty("partiallyCoveredLines")
	private final CompactLines partiallyCoveredLines = new CompactLines();

	/** The coverable, but not covered lines. */
	@JsonProperty("uncoveredLines")
	private final CompactLines uncoveredLines = new CompactLines();

	/** Constructor. */
	@JsonCreator
	public LineCoverageInfo(@JsonProperty("uploadCommitTimestamp") long uploadCommitTimestamp,
			@JsonProperty("codeCommitTimestamp") long codeCommitTimestamp,
			@JsonProperty("methodAccurate") boolean methodAccurate) {
		this.uploadCommitTimestamp = uploadCommitTimestamp;
		this.codeCommitTimestamp = codeCommitTimestamp;
		this.methodAccurate = methodAccurate;
	}

	/** Constructor with unknown code timestamp. */
	public LineCoverageInfo(long uploadCommitTimestamp, boolean methodAccurate) {
		this(uploadCommitTimestamp, UNKNOWN_TIMESTAMP, methodAccurate);
	}

	/** Constructor with unknown timestamps. */
	public LineCoverageInfo(boolean methodAccurate) {
		this(UNKNOWN_TIMESTAMP, UNKNOWN_TIMESTAMP, methodAccurate);
	}

	/** Copy constructor. */
	public LineCoverageInfo(LineCoverageInfo other) {
		this(other.uploadCommitTimestamp, other.codeCommitTimestamp, other.methodAccurate);
		branchName = other.branchName;
		addAll(other);
	}

	/** Returns the ratio of covered to coverable lines (0 if nothing is coverable). */
	public static double calculateCoverageRatio(int coveredLines, int coverableLines) {
		if (coverableLines == 0) {
			return 0;
		}
		return (double) coveredLines / coverableLines;
	}

	/** Whether the timestamp is unknown. */
	public static boolean isUndefinedTimestamp(long timestamp) {
		return timestamp < 0;
	}

	/** Returns a new info with the coverage of both; the timestamps are the later ones. */
	public static LineCoverageInfo mergeInfos(LineCoverageInfo first, LineCoverageInfo second) {
		LineCoverageInfo result = new LineCoverageInfo(first);
		result.uploadCommitTimestamp = Math.max(first.uploadCommitTimestamp, second.uploadCommitTimestamp);
		result.codeCommitTimestamp = Math.max(first.codeCommitTimestamp, second.codeCommitTimestamp);
		result.methodAccurate = first.methodAccurate || second.methodAccurate;
		result.addAll(second);
		return result;
	}

	/** Adds the coverage of the line; a line keeps the strongest coverage added. */
	public void addLineCoverage(int line, ELineCoverage coverage) {
		ELineCoverage existing = getLineCoverage(line);
		ELineCoverage merged = existing == null ? coverage : existing.merge(coverage);
		if (merged == existing) {
			return;
		}
		removeLine(line);
		switch (merged) {
		case FULLY_COVERED -> fullyCoveredLines.add(line);
		case PARTIALLY_COVERED -> partiallyCoveredLines.add(line);
		case NOT_COVERED -> uncoveredLines.add(line);
		}
	}

	/** Adds the coverage of all the lines; each line keeps the strongest coverage added. */
	public void addLineCoverage(CompactLines lines, ELineCoverage coverage) {
		for (int line : lines) {
			addLineCoverage(line, coverage);
		}
	}

	/** Adds the coverage of all the lines; each line keeps the strongest coverage added. */
	public void addLineCoverage(IntStream lines, ELineCoverage coverage) {
		lines.forEach(line -> addLineCoverage(line, coverage));
	}

	/** Sets the coverage of the line, replacing any coverage it had. */
	public void replaceLineCoverage(int line, ELineCoverage coverage) {
		removeLine(line);
		addLineCoverage(line, coverage);
	}

	/**
	 * Extends the coverage to whole statements: all lines of each statement region (1-based lines) get the strongest
	 * coverage of a line of that statement, if one of them is coverable.
	 */
	public void extendCoverageToStatements(RegionSet multilineStatementLines) {
		for (Region statement : multilineStatementLines) {
			ELineCoverage strongest = null;
			for (int line = statement.getStart(); line <= statement.getEnd(); line++) {
				ELineCoverage coverage = getLineCoverage(line);
				if (coverage != null) {
					strongest = strongest == null ? coverage : strongest.merge(coverage);
				}
			}
			if (strongest != null) {
				addLineCoverage(IntStream.rangeClosed(statement.getStart(), statement.getEnd()), strongest);
			}
		}
	}

	/** Adds the coverage of all lines of the other info. */
	public void addAll(LineCoverageInfo other) {
		for (ELineCoverage coverage : ELineCoverage.values()) {
			for (int line : coverage.getRelevantLines(other)) {
				addLineCoverage(line, coverage);
			}
		}
	}

	/** Returns the coverage of the line, or {@code null} if it is not coverable. */
	public @Nullable ELineCoverage getLineCoverage(int line) {
		if (fullyCoveredLines.contains(line)) {
			return ELineCoverage.FULLY_COVERED;
		}
		if (partiallyCoveredLines.contains(line)) {
			return ELineCoverage.PARTIALLY_COVERED;
		}
		if (uncoveredLines.contains(line)) {
			return ELineCoverage.NOT_COVERED;
		}
		return null;
	}

	/** Removes all coverage of the line. */
	private void removeLine(int line) {
		fullyCoveredLines.remove(line);
		partiallyCoveredLines.remove(line);
		uncoveredLines.remove(line);
	}

	/**
	 * Makes exactly the given lines coverable: coverage of other lines is dropped, and coverable lines without
	 * coverage count as not covered.
	 */
	public void setCoverableLines(CompactLines coverableLines) {
		fullyCoveredLines.retainAll(coverableLines);
		partiallyCoveredLines.retainAll(coverableLines);
		uncoveredLines.retainAll(coverableLines);
		CompactLines missing = new CompactLines(coverableLines);
		missing.removeAll(getAllCoverableLines());
		uncoveredLines.addAll(missing);
	}

	/** Returns a copy of the fully covered lines. */
	public CompactLines getFullyCoveredLines() {
		return new CompactLines(fullyCoveredLines);
	}

	/** Returns a copy of the partially covered lines. */
	public CompactLines getPartiallyCoveredLines() {
		return new CompactLines(partiallyCoveredLines);
	}

	/** Returns a copy of the coverable, but not covered lines. */
	public CompactLines getUncoveredLines() {
		return new CompactLines(uncoveredLines);
	}

	/** Returns the fully or partially covered lines. */
	public CompactLines getCoveredLines() {
		CompactLines result = new CompactLines(fullyCoveredLines);
		result.addAll(partiallyCoveredLines);
		return result;
	}

	/** Returns all coverable lines. */
	public CompactLines getAllCoverableLines() {
		CompactLines result = getCoveredLines();
		result.addAll(uncoveredLines);
		return result;
	}

	/** Returns the highest coverable line, or 0 if there is none. */
	public int getHighestLineNumber() {
		int highest = 0;
		for (int line : getAllCoverableLines()) {
			highest = Math.max(highest, line);
		}
		return highest;
	}

	/** Returns a copy with unknown upload and code timestamps. */
	public LineCoverageInfo copyWithoutCommitTimestamps() {
		LineCoverageInfo copy = new LineCoverageInfo(this);
		copy.uploadCommitTimestamp = UNKNOWN_TIMESTAMP;
		copy.codeCommitTimestamp = UNKNOWN_TIMESTAMP;
		return copy;
	}

	/** Returns the timestamp of the upload of the coverage. */
	public long getUploadCommitTimestamp() {
		return uploadCommitTimestamp;
	}

	/** Sets the timestamp of the upload of the coverage. */
	public void setUploadCommitTimestamp(long uploadCommitTimestamp) {
		this.uploadCommitTimestamp = uploadCommitTimestamp;
	}

	/** Returns the timestamp of the code the coverage was measured on. */
	public long getCodeCommitTimestamp() {
		return codeCommitTimestamp;
	}

	/** Sets the timestamp of the code the coverage was measured on. */
	public void setCodeCommitTimestamp(long codeCommitTimestamp) {
		this.codeCommitTimestamp = codeCommitTimestamp;
	}

	/** Returns the branch of the coverage, if known. */
	public @Nullable String getBranchName() {
		return branchName;
	}

	/** Sets the branch of the coverage. */
	public void setBranchName(@Nullable String branchName) {
		this.branchName = branchName;
	}

	/** Whether the coverage was only measured per method. */
	public boolean isMethodAccurate() {
		return methodAccurate;
	}

	/** Sets whether the coverage was only measured per method. */
	public void setMethodAccurate(boolean methodAccurate) {
		this.methodAccurate = methodAccurate;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof LineCoverageInfo info)) {
			return false;
		}
		return uploadCommitTimestamp == info.uploadCommitTimestamp && codeCommitTimestamp == info.codeCommitTimestamp
				&& methodAccurate == info.methodAccurate && Objects.equals(branchName, info.branchName)
				&& fullyCoveredLines.equals(info.fullyCoveredLines)
				&& partiallyCoveredLines.equals(info.partiallyCoveredLines)
				&& uncoveredLines.equals(info.uncoveredLines);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uploadCommitTimestamp, codeCommitTimestamp, methodAccurate, branchName, fullyCoveredLines,
				partiallyCoveredLines, uncoveredLines);
	}

	@Override
	public String toString() {
		return "fully covered " + fullyCoveredLines + ", partially covered " + partiallyCoveredLines
				+ ", not covered " + uncoveredLines;
	}
}
