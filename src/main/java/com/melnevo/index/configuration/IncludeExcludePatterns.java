package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.melnevo.index.report.EReportFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Holds include/exclude patterns to match against file paths.
 */
public class IncludeExcludePatterns {

	/**
	 * Each list is serialized by Jackson and only ever grows, through the append methods or merge.
	 */
	@JsonProperty
	private final List<String> includedFilePatterns = new ArrayList<>();
	@JsonProperty
	private final List<String> excludedFilePatterns = new ArrayList<>();
	@JsonProperty
	private final List<String> excludedContentPatterns = new ArrayList<>();
	@JsonProperty
	private final List<String> textFilterPatterns = new ArrayList<>();
	@JsonProperty
	private final List<String> reportMappings = new ArrayList<>();
	/**
	 * Stays null until set; merge relies on null meaning "not set".
	 */
	@JsonProperty
	private String partitionPattern;
	@JsonProperty
	public final List<String> testCodeIncludedFilePatterns = new ArrayList<>();

	@JsonProperty
	public final List<String> testCodeExcludedFilePatterns = new ArrayList<>();

	/**
	 * Appends the given patterns to the included file patterns.
	 */
	public IncludeExcludePatterns appendIncludedFilePatterns(String... includes) {
		Collections.addAll(includedFilePatterns, includes);
		return this;
	}

	/**
	 * Appends the given patterns to the excluded file patterns.
	 */
	public IncludeExcludePatterns appendExcludedFilePatterns(String... excludes) {
		Collections.addAll(excludedFilePatterns, excludes);
		return this;
	}

	/**
	 * Appends patterns for files which should be excluded based on their content.
	 */
	public void appendExcludedContentPatterns(String... excludes) {
		Collections.addAll(excludedContentPatterns, excludes);
	}

	/**
	 * Appends a mapping of the given file pattern to the given report format.
	 */
	public IncludeExcludePatterns appendReportMapping(String pattern, EReportFormat reportFormat) {
		reportMappings.add(pattern + " -> " + reportFormat.name());
		return this;
	}

	/**
	 * Sets the pattern used to compute the source partitions.
	 */
	public IncludeExcludePatterns withPartitionPattern(String pattern) {
		partitionPattern = pattern;
		return this;
	}

	/**
	 * Appends the given patterns to the test code include patterns.
	 */
	public IncludeExcludePatterns appendTestIncludePatterns(String... testIncludes) {
		Collections.addAll(testCodeIncludedFilePatterns, testIncludes);
		return this;
	}

	/**
	 * Returns a copy, so callers cannot change the stored patterns. ImmutableList rejects null
	 * elements.
	 */
	public ImmutableList<@NonNull String> getIncludedFilePatterns() {
		return ImmutableList.copyOf(includedFilePatterns);
	}

	public ImmutableList<@NonNull String> getExcludedFilePatterns() {
		return ImmutableList.copyOf(excludedFilePatterns);
	}

	/**
	 * Returns excluded file patterns for this source which should be excluded based on their content.
	 */
	public List<String> getExcludedContentPatterns() {
		// Also an immutable copy, even though the declared type is a plain List.
		return ImmutableList.copyOf(excludedContentPatterns);
	}

	/**
	 * Merges the given include/excludes into this configuration. The partition pattern of the given patterns is only
	 * used if none is set here.
	 */
	public void merge(IncludeExcludePatterns patterns) {
		if (patterns == null) {
			return;
		}

		includedFilePatterns.addAll(patterns.includedFilePatterns);
		excludedFilePatterns.addAll(patterns.excludedFilePatterns);
		excludedContentPatterns.addAll(patterns.excludedContentPatterns);

		this.textFilterPatterns.addAll(patterns.textFilterPatterns);

		this.reportMappings.addAll(patterns.reportMappings);

		// The first partition pattern set wins; the other one is used only while this one is
		// unset.
		if (this.partitionPattern == null) {
			this.partitionPattern = patterns.partitionPattern;
		}

		this.testCodeIncludedFilePatterns.addAll(patterns.testCodeIncludedFilePatterns);
		this.testCodeExcludedFilePatterns.addAll(patterns.testCodeExcludedFilePatterns);
	}
}
