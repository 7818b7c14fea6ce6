package com.melnevo.index.report.coverage;

import com.melnevo.reportparser.parser.ReportParserException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

/**
 * Parses Istanbul JSON coverage ({@code coverage-final.json}, or the coverage object the Istanbul-based JavaScript
 * profiler sends): an object that maps each file path to its coverage data (statement, function and branch maps with
 * their counters). The profiler adds an entry {@code metaData} with the version of the program.
 * <p>
 * As report parser, each statement with a positive counter covers its lines, each statement with a zero counter marks
 * its lines as not covered.
 */
public class IstanbulJsonReportParser extends CoverageReportParserInvokerBase {

	/** Deserializes an Istanbul JSON report. */
	public static IstanbulJson deserializeReportJson(String json) throws ReportParserException {
		try {
			IstanbulJson report = JsonUtils.deserializeFromJson(json, IstanbulJson.class);
			if (report == null) {
				throw new ReportParserException("The Istanbul coverage report is empty");
			}
			return report;
		} catch (JsonSerializationException e) {
			throw new ReportParserException("Invalid Istanbul coverage report: " + e.getMessage(), e);
		}
	}

	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		IstanbulJson istanbulJson = deserializeReportJson(report);
		for (PathData pathData : istanbulJson.pathData.values()) {
			if (pathData.path == null) {
				continue;
			}
			LineCoverageInfo coverage = coverageInfoRetriever.getOrCreateLineCoverageInfo(pathData.path);
			pathData.statements.forEach((id, location) -> {
				Long count = pathData.statementCounters.get(id);
				if (count == null || location.start == null || location.end == null) {
					return;
				}
				ELineCoverage lineCoverage = count > 0 ? ELineCoverage.FULLY_COVERED : ELineCoverage.NOT_COVERED;
				for (int line = location.start.line; line <= Math.max(location.start.line,
						location.end.line); line++) {
					if (line > 0) {
						coverage.addLineCoverage(line, lineCoverage);
					}
				}
			});
		}
	}

	/** An Istanbul JSON report: the coverage data by file path, and the meta data of the profiler (if any). */
	public static class IstanbulJson {

		/** Name of the entry holding the meta data. */
		private static final String META_DATA = "metaData";

		/** The meta data that the profiler added, if any. */
		@JsonProperty(META_DATA)
		public @Nullable MetaData metaData;

		/** The coverage data by file path (the keys of the report's object). */
		public final Map<String, PathData> pathData = new LinkedHashMap<>();

		/** Stores the coverage data of a file. */
		@JsonAnySetter
		public void addPathData(String key, PathData data) {
			if (data == null) {
				return;
			}
			if (data.path == null) {
				data.path = key;
			}
			pathData.put(key, data);
		}
	}

	/** The meta data of a report of the Istanbul-based profiler. */
	public static class MetaData {

		/** The version of the program whose coverage was recorded. */
		@JsonProperty("programVersion")
		public @Nullable String programVersion;
	}

	/** The coverage data of a file. */
	public static class PathData {

		/** The path of the (generated) file. */
		@JsonProperty("path")
		public @Nullable String path;

		/** The statement locations by id. */
		@JsonProperty("statementMap")
		@JsonSetter(nulls = Nulls.SKIP)
		public Map<String, Location> statements = new LinkedHashMap<>();

		/** The execution counters of the statements by id. */
		@JsonProperty("s")
		@JsonSetter(nulls = Nulls.SKIP)
		public Map<String, Long> statementCounters = new LinkedHashMap<>();

		/** The functions by id. */
		@JsonProperty("fnMap")
		@JsonSetter(nulls = Nulls.SKIP)
		public Map<String, FunctionSpec> functionDefinitions = new LinkedHashMap<>();

		/** The execution counters of the functions by id. */
		@JsonProperty("f")
		@JsonSetter(nulls = Nulls.SKIP)
		public Map<String, Long> functionCounters = new LinkedHashMap<>();
	}

	/** A function of a file: its name, the location of its declaration and of its whole body. */
	public static class FunctionSpec {

		/** The name of the function. */
		@JsonProperty("name")
		public @Nullable String name;

		/** The location of the declaration (usually the name). */
		@JsonProperty("decl")
		public @Nullable Location declaration;

		/** The location of the whole function. */
		@JsonProperty("loc")
		public @Nullable Location location;

		/** The line of the function. */
		@JsonProperty("line")
		public int line;

		/**
		 * Returns the location that spans the declaration and the function; falls back to the function's line if
		 * neither location is given.
		 */
		public Location getTotalLocation() {
			if (declaration == null && location == null) {
				return new Location(new Position(line, 0), new Position(line, 0));
			}
			if (declaration == null) {
				return location;
			}
			if (location == null) {
				return declaration;
			}
			Position start = min(declaration.start, location.start);
			Position end = max(declaration.end, location.end);
			return new Location(start, end);
		}

		private static @Nullable Position min(@Nullable Position first, @Nullable Position second) {
			if (first == null) {
				return second;
			}
			if (second == null || first.compareTo(second) <= 0) {
				return first;
			}
			return second;
		}

		private static @Nullable Position max(@Nullable Position first, @Nullable Position second) {
			if (first == null) {
				return second;
			}
			if (second == null || first.compareTo(second) >= 0) {
				return first;
			}
			return second;
		}
	}

	/** A region of a file, from start to end position. */
	public static class Location {

		/** The start of the region. */
		@JsonProperty("start")
		public @Nullable Position start;

		/** The end of the region. */
		@JsonProperty("end")
		public @Nullable Position end;

		/** Constructor for deserialization. */
		@JsonCreator
		public Location() {
			// filled by deserialization
		}

		/** Constructor. */
		public Location(@Nullable Position start, @Nullable Position end) {
			this.start = start;
			this.end = end;
		}

		@Override
		public String toString() {
			return start + "-" + end;
		}
	}

	/** A position in a file: line (1-based) and column (0-based). */
	public static class Position implements Comparable<Position> {

		/** The line. */
		@JsonProperty("line")
		@JsonSetter(nulls = Nulls.SKIP)
		public int line;

		/** The column. */
		@JsonProperty("column")
		@JsonSetter(nulls = Nulls.SKIP)
		public int column;

		/** Constructor for deserialization. */
		@JsonCreator
		public Position() {
			// filled by deserialization
		}

		/** Constructor. */
		public Position(int line, int column) {
			this.line = line;
			this.column = column;
		}

		@Override
		public int compareTo(Position other) {
			if (line != other.line) {
				return Integer.compare(line, other.line);
			}
			return Integer.compare(column, other.column);
		}

		@Override
		public boolean equals(@Nullable Object other) {
			return other instanceof Position position && line == position.line && column == position.column;
		}

		@Override
		public int hashCode() {
			return 31 * line + column;
		}

		@Override
		public String toString() {
			return line + ":" + column;
		}
	}
}
