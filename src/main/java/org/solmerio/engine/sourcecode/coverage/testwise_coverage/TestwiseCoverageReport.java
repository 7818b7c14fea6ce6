package org.solmerio.engine.sourcecode.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Report for test-wise-coverage.
 * <p>
 * A report either contains partial coverage or complete coverage. This can be
 * queried via {@link #isPartial()}. It also contains whether the coverage
 * recording was method-accurate or file-accurate, i.e. whether the lines of a
 * file were interpreted as a single execution unit or whether methods in a file
 * were treated as individual execution units.
 */
public class TestwiseCoverageReport {

	/** The version of the report. */
	@JsonProperty
	private final Integer version;

	/** Whether coverage was recorded at method-level (vs file-level) accuracy */
	@JsonProperty
	private final boolean methodAccurate;

	/**
	 * Whether the report is partial and thus must be merged into a full report to
	 * be usable.
	 */
	@JsonProperty
	private final boolean partial;

	/** The timestamp at which this report was created */
	@JsonProperty
	public final Long creationTimestamp;

	/** The files which are covered by a test in this report */
	@JsonProperty
	public final List<FileInfo> files = new ArrayList<>();

	/** All tests contained in the report */
	@JsonProperty
	public final List<TestInfo> tests = new ArrayList<>();

	/** Execution units of all files in this report's file list. */
	@JsonProperty
	public final List<ExecutionUnitInfo> executionUnits = new ArrayList<>();

	/** For serialization/deserialization only. */
	@SuppressWarnings("unused")
	public TestwiseCoverageReport() {
		// Default values for serialization
		this.version = 1;
		// These defaults describe a full, file-accurate report; deserialization overwrites them
		// when the fields are present.
		this.methodAccurate = false;
		this.partial = false;
		this.creationTimestamp = null;
	}

	/** Constructor. */
	public TestwiseCoverageReport(
			Integer version,
			boolean partial,
			boolean methodAccurate,
			List<FileInfo> files,
			List<TestInfo> tests
	) {
		this.version = version;
		this.partial = partial;
		this.methodAccurate = methodAccurate;
		// The given lists are copied into fresh lists, so later changes to the caller's lists do
		// not affect this report.
		this.files.addAll(files);
		this.tests.addAll(tests);
		// The creation timestamp is always null here; only deserialization can set it.
		this.creationTimestamp = null;
	}

	public Integer getVersion() {
		return version;
	}

	public boolean isPartial() {
		return partial;
	}

	/**
	 * @return Copy of this report without execution units. See {@link #executionUnits} for
	 * more information.
	 */
	public TestwiseCoverageReport asPartialReport() {
		// The lists are copied through the constructor, so the new report never shares list
		// instances with this one, but the elements themselves are shared.
		return new TestwiseCoverageReport(version, true, methodAccurate, files, tests);
	}

	public boolean isMethodAccurate() {
		return methodAccurate;
	}

	@Override
	public final boolean equals(Object o) {
		// All fields, including the timestamp and execution units, take part, so a report and its
		// partial copy are never equal.
		if (o instanceof TestwiseCoverageReport other) {
			return Objects.equals(version, other.version) && methodAccurate == other.methodAccurate
					&& partial == other.partial && Objects.equals(creationTimestamp, other.creationTimestamp)
					&& Objects.equals(files, other.files) && Objects.equals(tests, other.tests)
					&& Objects.equals(executionUnits, other.executionUnits);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// This uses the same fields as equals, keeping the two consistent.
		return Objects.hash(version, methodAccurate, partial, creationTimestamp, files, tests, executionUnits);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
