package com.melnevo.index.repository.git.debug_dump;

import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Serializable set of Git connector configuration properties for debug dumps */
public class GitConnectorConfigurationDump {

	private final String defaultBranchName;
	private final List<String> branchIncludePatterns;
	private final List<String> branchExcludePatterns;
	private final List<String> branchPrioritizationPatterns;
	private final String startRevisionOrDate;
	private final String endRevisionOrDate;

	/** Creates a dump object from the given parameters */
	public GitConnectorConfigurationDump(String defaultBranchName, IncludeExcludeRegexSupport branchPatternSupport,
			PatternList importantBranchPatterns, String startRevisionOrDate, String endRevisionOrDate) {
		this.defaultBranchName = defaultBranchName;

		// The pattern lists are captured once, at construction, so the dump shows the
		// configuration of this run.
		this.branchIncludePatterns = branchPatternSupport.getIncludePatterns();
		this.branchExcludePatterns = branchPatternSupport.getExcludePatterns();
		this.branchPrioritizationPatterns = importantBranchPatterns.asStringList();
		this.startRevisionOrDate = startRevisionOrDate;
		this.endRevisionOrDate = endRevisionOrDate;
	}

	/**
	 * Reconstructs and returns the most significant parts of the Git repository
	 * connector configuration that should be passed to the `git-mainline-labeler` by
	 * this connector.
	 */
	public String toGitBranchLabelerCommandLineParameters() {
		// Each value is wrapped in double quotes, but quotes inside a value are not escaped. A
		// null default branch shows up as the text "null".
		return "--default \"" + defaultBranchName + "\"" + makeParameterList("include", branchIncludePatterns)
				+ makeParameterList("exclude", branchExcludePatterns)
				+ makeParameterList("important", branchPrioritizationPatterns)
				+ makeParameter("start", startRevisionOrDate) + makeParameter("end", endRevisionOrDate);
	}

	/**
	 * Convenience functions for {@link #makeParameterList} that treats the
	 * given value as single element list.
	 */
	private static @NonNull String makeParameter(String parameterName, @Nullable String parameterValue) {
		// A null value ends up as an empty list after filtering, so a missing start or end
		// revision adds no parameter at all.
		return makeParameterList(parameterName, Collections.singletonList(parameterValue));
	}

	/**
	 * Parses the given values list as parameters of the `git-mainline-labeler` tool.
	 * Returns the empty string or a string containing space-separate parameters
	 * including a leading space.
	 */
	private static @NonNull String makeParameterList(String parameterName, List<@Nullable String> parameterValues) {
		// Null values are dropped before formatting; for example, include patterns "a" and "b"
		// give ' --include "a" --include "b"'.
		String parameterList = StringUtils.concat(CollectionUtils.map(CollectionUtils.filterNullEntries(parameterValues),
				pattern -> "--" + parameterName + " \"" + pattern + "\""), " ");
		if (StringUtils.isEmpty(parameterList)) {
			return "";
		}
		// The leading space lets the parameter strings be joined directly after the "--default"
		// argument.
		return " " + parameterList;
	}
}
