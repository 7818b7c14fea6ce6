/*
 * Holds the branch-related settings of a git connector as JSON fields and renders them as command
 * line parameters for the git branch labeler. One constructor takes the configuration objects and
 * copies out their compiled patterns; the other is the Jackson creator for reading a dump back.
 * Both constructors set the same eight fields. Rendering chains helper methods that all end in the
 * three-argument makeParameterList. That method drops nulls, prefixes each value with its flag and
 * wraps it in the escape string.
 */
package com.melnevo.index.repository.git.debug_dump.dump;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class GitConnectorConfigurationDump {
	@JsonProperty
	public final String defaultBranchName;

	@JsonProperty
	public final List<Pattern> branchIncludePatterns;

	@JsonProperty
	public final List<Pattern> branchExcludePatterns;

	@JsonProperty
	public final List<Pattern> importantBranchPatterns;

	@JsonProperty
	public final String startRevisionOrDate;

	@JsonProperty
	public final String endRevisionOrDate;

	@JsonProperty
	public final boolean branchingEnabled;

	@JsonProperty
	public final boolean keepResurrectedBranchHistory;

	public GitConnectorConfigurationDump(String defaultBranchName,
										 IncludeExcludeRegexSupport branchPatternSupport,
										 PatternList importantBranchPatterns, String startRevisionOrDate,
										 String endRevisionOrDate, boolean branchingEnabled,
										 boolean keepResurrectedBranchHistory) {
		this.defaultBranchName = defaultBranchName;
		// The include and exclude lists come from the support object already compiled, matching
		// the List<Pattern> field type.
		this.branchIncludePatterns = branchPatternSupport.getCompiledIncludePatterns();
		this.branchExcludePatterns = branchPatternSupport.getCompiledExcludePatterns();
		// The PatternList is assigned directly to a List<Pattern> field, so it is kept as its
		// compiled patterns.
		this.importantBranchPatterns = importantBranchPatterns;
		this.startRevisionOrDate = startRevisionOrDate;
		this.endRevisionOrDate = endRevisionOrDate;
		this.branchingEnabled = branchingEnabled;
		this.keepResurrectedBranchHistory = keepResurrectedBranchHistory;
	}

	@JsonCreator
	public GitConnectorConfigurationDump(@JsonProperty String defaultBranchName,
										 @JsonProperty List<Pattern> branchIncludePatterns,
										 @JsonProperty List<Pattern> branchExcludePatterns,
										 @JsonProperty List<Pattern> importantBranchPatterns,
										 @JsonProperty String startRevisionOrDate,
										 @JsonProperty String endRevisionOrDate,
										 @JsonProperty boolean branchingEnabled,
										 @JsonProperty boolean keepResurrectedBranchHistory) {
		this.defaultBranchName = defaultBranchName;
		this.branchIncludePatterns = branchIncludePatterns;
		this.branchExcludePatterns = branchExcludePatterns;
		this.importantBranchPatterns = importantBranchPatterns;
		this.startRevisionOrDate = startRevisionOrDate;
		this.endRevisionOrDate = endRevisionOrDate;
		this.branchingEnabled = branchingEnabled;
		this.keepResurrectedBranchHistory = keepResurrectedBranchHistory;
	}

	/** Returns this configuration as command line parameters for the git branch labeler. */
	public String toGitBranchLabelerCommandLineParameters() {
		// Example: default main, one include pattern feature/.*, no excludes or important
		// patterns, start null, end HEAD, branching enabled and history not kept gives --default
		// "main" --include "feature/.*" --end "HEAD" --branching-enabled true
		// --keep-resurrected-branch-history false. Empty lists and null values vanish without
		// extra spaces, because each helper returns either an empty string or text starting with
		// one space.
		return
				"--default \"" + defaultBranchName + "\""
						+ makeParameterList("include", branchIncludePatterns.stream().map(Pattern::pattern))
						+ makeParameterList("exclude", branchExcludePatterns.stream().map(Pattern::pattern))
						+ makeParameterList("important", importantBranchPatterns.stream().map(Pattern::pattern))
						+ makeParameter("start", startRevisionOrDate)
						+ makeParameter("end", endRevisionOrDate)
						+ makeParameterUnescaped("branching-enabled", Boolean.toString(branchingEnabled))
						+ makeParameterUnescaped("keep-resurrected-branch-history", Boolean.toString(keepResurrectedBranchHistory));
	}

	/**
	 * Booleans use an empty escape string, so true and false appear without quotes.
	 */
	private static @NonNull String makeParameterUnescaped(String parameterName, @Nullable String parameterValue) {
		return makeParameterList(parameterName, Stream.of(parameterValue), "");
	}

	private static @NonNull String makeParameter(String parameterName, @Nullable String parameterValue) {
		// Stream.of with one possibly null value builds a one-element stream whose null the filter
		// later removes, so a null start or end omits the flag entirely.
		return makeParameterList(parameterName, Stream.of(parameterValue));
	}

	private static @NonNull String makeParameterList(String parameterName, Stream<@Nullable String> parameterValues) {
		return makeParameterList(parameterName, parameterValues, "\"");
	}

	private static @NonNull String makeParameterList(String parameterName, Stream<@Nullable String> parameterValues,
													 String escapeString) {
		// Each remaining value becomes --name followed by the value between two copies of the
		// escape string, joined by single spaces; values a and b under include give --include "a"
		// --include "b".
		String parameterList = parameterValues
				.filter(Objects::nonNull)
				.map(value -> "--" + parameterName + " " + escapeString + value + escapeString)
				.collect(Collectors.joining(" "));
		// An empty or all-null stream yields the empty string rather than a lone space, so the
		// caller's concatenation adds nothing.
		if (StringUtils.isEmpty(parameterList)) {
			return "";
		}
		// The leading space separates this group from the text before it in the command line.
		return " " + parameterList;
	}
}
