/*
 * Holds one execution unit read from a testwise coverage report as mutable, Jackson-bound data:
 * result, hash, duration in seconds, covered lines per file path, the tests it ran and an external
 * link. The JSON creator accepts missing coverage and tests and turns them into an empty map and
 * an empty list, while the second constructor takes both as given. Coverage values pass through
 * the line range serializer and deserializer. Equality and hashing use all seven instance fields.
 */
package org.solmerio.engine.sourcecode.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.commons.util.LineRangeDeserializer;
import org.solmerio.engine.commons.util.LineRangeSerializer;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.lib.commons.collections.CompactLines;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * <p>Used for deserialization</p>
 *
 * @see ExecutionUnit
 */
@NullMarked
public class ExecutionUnitInfo {

	/**
	 * Shared by the field annotation and the creator parameter, so the JSON key "duration" maps to
	 * durationSeconds in both directions.
	 */
	private static final String DURATION_PROPERTY_NAME = "duration";
	@JsonProperty
	private String uniformPath;
	@JsonProperty
	@Nullable
	private ETestExecutionResult result;
	@JsonProperty
	@Nullable
	private String hash;
	@JsonProperty(DURATION_PROPERTY_NAME)
	@Nullable
	private Double durationSeconds;
	/**
	 * contentUsing applies the line range converters to each CompactLines value, not to the map
	 * itself.
	 */
	@JsonProperty
	@JsonSerialize(contentUsing = LineRangeSerializer.class)
	@JsonDeserialize(contentUsing = LineRangeDeserializer.class)
	private Map<String, CompactLines> coverage;
	/**
	 * Final and filled by copying in the constructors, so a caller's list is not kept; getTests
	 * hands out this live list, so changes to it change this object.
	 */
	@JsonProperty
	private final List<TestInfo> tests = new ArrayList<>();
	@JsonProperty
	@Nullable
	private String externalLink;

	@JsonCreator
	public ExecutionUnitInfo(@JsonProperty String uniformPath, @JsonProperty @Nullable ETestExecutionResult result, @JsonProperty @Nullable String hash, @JsonProperty(DURATION_PROPERTY_NAME) @Nullable Double durationSeconds, @JsonProperty @Nullable Map<String, CompactLines> coverage, @JsonProperty @Nullable List<TestInfo> tests, @JsonProperty @Nullable String externalLink) {
		this.uniformPath = uniformPath;
		this.result = result;
		this.hash = hash;
		this.durationSeconds = durationSeconds;
		// Routed through the setter so a missing "coverage" key yields an empty map instead of
		// null.
		setCoverage(coverage);
		// A missing "tests" key leaves the list empty.
		if (tests != null) {
			this.tests.addAll(tests);
		}
		this.externalLink = externalLink;
	}

	/**
	 * Stores the coverage map by reference with no null check and leaves externalLink null; a null
	 * tests list makes addAll throw.
	 */
	public ExecutionUnitInfo(String uniformPath, @Nullable ETestExecutionResult result, @Nullable String hash, @Nullable Double durationSeconds, Map<String, CompactLines> coverage, List<TestInfo> tests) {
		this.uniformPath = uniformPath;
		this.result = result;
		this.hash = hash;
		this.durationSeconds = durationSeconds;
		this.coverage = coverage;
		this.tests.addAll(tests);
	}

	/** The uniform path that identifies this execution unit. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** @see #uniformPath */
	public void setUniformPath(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** The execution result. */
	@Nullable
	public ETestExecutionResult getResult() {
		return result;
	}

	/** @see #result */
	public void setResult(@Nullable ETestExecutionResult result) {
		this.result = result;
	}

	/** The hash of the code or test executed by this execution unit. */
	@Nullable
	public String getHash() {
		return hash;
	}

	/** @see #hash */
	public void setHash(@Nullable String hash) {
		this.hash = hash;
	}

	/** The duration in seconds. */
	@Nullable
	public Double getDurationSeconds() {
		return durationSeconds;
	}

	/** @see #durationSeconds */
	public void setDurationSeconds(@Nullable Double durationSeconds) {
		this.durationSeconds = durationSeconds;
	}

	/** The covered lines per file path. */
	public Map<String, CompactLines> getCoverage() {
		return coverage;
	}

	/** @see #coverage */
	public void setCoverage(@Nullable Map<String, CompactLines> coverage) {
		// Substituting an empty map means getCoverage returns non-null after this setter or the
		// JSON creator.
		if (coverage == null) {
			this.coverage = new HashMap<>();
		} else {
			this.coverage = coverage;
		}
	}

	/** The tests covered by this execution unit. */
	public List<TestInfo> getTests() {
		return tests;
	}

	/** A link to the external test instance associated with this test. */
	@Nullable
	public String getExternalLink() {
		return externalLink;
	}

	/** @see #externalLink */
	public void setExternalLink(@Nullable String externalLink) {
		this.externalLink = externalLink;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	@Override
	public final boolean equals(Object o) {
		if (o instanceof ExecutionUnitInfo) {
			ExecutionUnitInfo other = (ExecutionUnitInfo) o;
			// The result is compared with == because it is an enum constant.
			return Objects.equals(uniformPath, other.uniformPath)
					&& result == other.result
					&& Objects.equals(hash, other.hash)
					&& Objects.equals(durationSeconds, other.durationSeconds)
					&& Objects.equals(coverage, other.coverage)
					&& Objects.equals(tests, other.tests)
					&& Objects.equals(externalLink, other.externalLink);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Uses the same seven fields as equals, so objects that are equal get equal hash codes.
		return Objects.hash(uniformPath, result, hash, durationSeconds, coverage, tests, externalLink);
	}
}
