/*
 * Collects parse log errors grouped by uniform path, keeping each error only as its commit and
 * line number, and supplies detailed comparison values for one path. Errors come in through add,
 * which changes the map in place. Because LogEntry equality uses commit plus line, a repeated
 * error on the same path is stored once. The map is written to JSON under one fixed property name,
 * and this detail type is registered for polymorphic JSON as "parse". getDetailedValues turns a
 * path's entries into a sorted map keyed by commit and line.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.melnevo.index.parse_log.ParseLogEntry;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

@JsonTypeName("parse")
@IndexValueClass
class ParseLogErrorsComparisonDetailContribution implements ILogErrorsComparisonDetailContribution {

	private static final long serialVersionUID = 1L;
	/**
	 * The same constant names the field, the creator parameter and the assertion message, so the
	 * JSON name and the message stay in step.
	 */
	private static final String LOG_ENTRIES_FOR_UNIFORM_PATH_PROPERTY = "entriesForUniformPath";

	@JsonProperty(LOG_ENTRIES_FOR_UNIFORM_PATH_PROPERTY)
	private final @NonNull Map<String, Set<LogEntry>> logErrorEntriesForUniformPath;

	@JsonCreator
	ParseLogErrorsComparisonDetailContribution(
			@JsonProperty(LOG_ENTRIES_FOR_UNIFORM_PATH_PROPERTY) @NonNull Map<String, Set<LogEntry>> logErrorEntriesForUniformPath) {
		// A missing or null property fails here during deserialization, so the field is never
		// null.
		CCSMAssert.isNotNull(logErrorEntriesForUniformPath,
				() -> String.format("Expected \"%s\" to be not null", LOG_ENTRIES_FOR_UNIFORM_PATH_PROPERTY));
		this.logErrorEntriesForUniformPath = logErrorEntriesForUniformPath;
	}

	/**
	 * Starts with an empty HashMap so that add can insert new paths.
	 */
	public ParseLogErrorsComparisonDetailContribution() {
		logErrorEntriesForUniformPath = new HashMap<>();
	}

	public void add(ParseLogEntry logEntry) {
		// The first error for a path creates its set; a second error with the same commit and line
		// for that path is not added again.
		logErrorEntriesForUniformPath.computeIfAbsent(logEntry.getUniformPath(), ignored -> new HashSet<>())
				.add(new LogEntry(logEntry));
	}

	@Override
	public @NonNull Map<String, DetailedInstanceComparisonValue> getDetailedValues(String uniformPath) {
		Function<LogEntry, String> keyMapper =
				logEntry -> logEntry.getCommit().toString() + "|" + logEntry.getLineNumber();

		Function<LogEntry, DetailedInstanceComparisonValue> valueMapper =
				logEntry -> DetailedInstanceComparisonValue.ofParserLogError(new DetailedInstanceComparisonValue.ParserLogId(
						uniformPath, logEntry.getLineNumber(), logEntry.getCommit()));

		// A path with no entries yields an empty map. The TreeMap sorts keys as strings, so "C|12"
		// comes before "C|9". Key collisions are passed to CollectionUtils.throwingMerger.
		return logErrorEntriesForUniformPath.getOrDefault(uniformPath, Collections.emptySet()).stream()
				.collect(Collectors.toMap(
						keyMapper,
						valueMapper,
						CollectionUtils.throwingMerger(DetailedInstanceComparisonValue::getHumanReadable),
						TreeMap::new));
	}

	/**
	 * A serializable value holding only the commit and line of a parse log entry; it is the
	 * element type of the per-path sets.
	 */
	@Schema(name = "ParseLogErrorEntry")
	@IndexValueClass
	private static class LogEntry implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty
		private final CommitDescriptor commit;
		@JsonProperty
		private final int lineNumber;

		private LogEntry(ParseLogEntry logEntry) {
			commit = logEntry.getCommit();
			lineNumber = logEntry.getLineNumber();
		}

		@JsonCreator
		LogEntry(@JsonProperty CommitDescriptor commit, @JsonProperty int lineNumber) {
			this.commit = commit;
			this.lineNumber = lineNumber;
		}

		private CommitDescriptor getCommit() {
			return commit;
		}

		private int getLineNumber() {
			return lineNumber;
		}

		/**
		 * Equality on commit and line must match hashCode, because the sets are HashSets. The
		 * getClass check means no subclass instance is ever equal to a LogEntry.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			LogEntry logEntry = (LogEntry) o;
			return lineNumber == logEntry.lineNumber && Objects.equals(commit, logEntry.commit);
		}

		@Override
		public int hashCode() {
			return Objects.hash(commit, lineNumber);
		}
	}
}
