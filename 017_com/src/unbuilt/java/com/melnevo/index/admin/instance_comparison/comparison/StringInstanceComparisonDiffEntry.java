/*
 * Holds the local and remote string values of one named comparison entry, plus a flag saying
 * whether the entry counts only as an improvement. Two constructors store the values as given,
 * while the third escapes Markdown and wraps the changed character ranges of each value in square
 * brackets. Equality and hashing cover the name, both values, the examples and the flag.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Diff entry for a string value that differs between the local and the remote instance.
 */
@IndexValueClass
public final class StringInstanceComparisonDiffEntry extends InstanceComparisonDiffEntryBase {

	private static final long serialVersionUID = 1L;

	private static final String LOCAL_VALUE_PROPERTY = "localValue";
	private static final String REMOTE_VALUE_PROPERTY = "remoteValue";

	@JsonProperty(LOCAL_VALUE_PROPERTY)
	private final String localValue;

	@JsonProperty(REMOTE_VALUE_PROPERTY)
	private final String remoteValue;

	@JsonProperty("onlyImprovement")
	private final boolean onlyImprovement;

	/**
	 * Stores both values unchanged and attaches the empty examples object.
	 */
	public StringInstanceComparisonDiffEntry(String name, String localValue, String remoteValue,
											 boolean onlyImprovement) {
		super(name, InstanceComparisonDiffEntryExamples.EMPTY);
		this.localValue = localValue;
		this.remoteValue = remoteValue;
		this.onlyImprovement = onlyImprovement;
	}

	/**
	 * Jackson deserialization path; the values are stored exactly as read, without escaping or
	 * bracket highlighting.
	 */
	@JsonCreator
	public StringInstanceComparisonDiffEntry(@JsonProperty("name") String name,
											 @JsonProperty(LOCAL_VALUE_PROPERTY) String localValue,
											 @JsonProperty(REMOTE_VALUE_PROPERTY) String remoteValue,
											 @JsonProperty("examples") InstanceComparisonDiffEntryExamples examples,
											 @JsonProperty("onlyImprovement") boolean onlyImprovement) {
		super(name, examples);
		this.localValue = localValue;
		this.remoteValue = remoteValue;
		this.onlyImprovement = onlyImprovement;
	}

	/**
	 * Local text uses the left change regions and remote text uses the right ones; offsets must be
	 * non-null.
	 */
	public StringInstanceComparisonDiffEntry(String name, String localValue, String remoteValue, DiffDescription offsets,
											 InstanceComparisonDiffEntryExamples examples, boolean onlyImprovement) {
		super(name, examples);
		this.onlyImprovement = onlyImprovement;
		this.localValue = highlightChangeRegions(localValue, offsets.getLeftChangeRegions());
		this.remoteValue = highlightChangeRegions(remoteValue, offsets.getRightChangeRegions());
	}

	/**
	 * changeRegions is a flat list of start/end pairs in ascending order. Text outside the pairs
	 * is escaped, and each pair's text is escaped and bracketed. For "ab cd" with [0,2,3,5], the
	 * loop builds "[ab] [cd]", which the final replace turns into "[ab cd]".
	 */
	private static String highlightChangeRegions(String text, List<Integer> changeRegions) {
		// With no regions, the whole text is escaped and left unbracketed.
		if (changeRegions.isEmpty()) {
			return StringUtils.escapeMarkdownChars(text);
		}
		// An odd count leaves an unpaired start, so it is rejected with IllegalArgumentException.
		Preconditions.checkArgument(changeRegions.size() % 2 == 0,
				"Invalid change regions given (must be even): %s", changeRegions);

		StringBuilder newValue = new StringBuilder();
		newValue.append(StringUtils.escapeMarkdownChars(text.substring(0, changeRegions.get(0))));
		for (int i = 0; i < changeRegions.size() - 1; i += 2) {
			int regionStart = changeRegions.get(i);
			int regionEnd = changeRegions.get(i + 1);

			if (i > 0) {
				int previousRegionEnd = changeRegions.get(i - 1);
				newValue.append(StringUtils.escapeMarkdownChars(text.substring(previousRegionEnd, regionStart)));
			}
			newValue.append("[");
			newValue.append(StringUtils.escapeMarkdownChars(text.substring(regionStart, regionEnd)));
			newValue.append("]");
		}
		// Appends the tail after the last region's end offset.
		newValue.append(StringUtils.escapeMarkdownChars(text.substring(Iterables.getLast(changeRegions))));

		// Merges neighbouring bracketed regions separated only by whitespace into one region,
		// keeping the whitespace.
		return newValue.toString().replaceAll("\\](\\s+)\\[", "$1");
	}

	public String getLocalValue() {
		return localValue;
	}

	public String getRemoteValue() {
		return remoteValue;
	}

	@Override
	public boolean isOnlyImprovement() {
		return onlyImprovement;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		StringInstanceComparisonDiffEntry that = (StringInstanceComparisonDiffEntry) o;
		// Null values are treated as equal to each other, consistent with hashCode.
		return onlyImprovement == that.onlyImprovement &&
				Objects.equals(name, that.name) &&
				Objects.equals(localValue, that.localValue) &&
				Objects.equals(remoteValue, that.remoteValue) &&
				Objects.equals(examples, that.examples);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, localValue, remoteValue, examples, onlyImprovement);
	}

	/**
	 * The examples are not included in this output.
	 */
	@Override
	public String toString() {
		return ("StringInstanceComparisonDiffEntry{" +
				"name='%s', " +
				"localValue='%s', " +
				"remoteValue='%s', " +
				"onlyImprovements=%s}").formatted(name, localValue, remoteValue, onlyImprovement);
	}
}
