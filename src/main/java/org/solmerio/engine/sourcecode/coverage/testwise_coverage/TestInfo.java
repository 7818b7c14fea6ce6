package org.solmerio.engine.sourcecode.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.commons.util.LineRangeDeserializer;
import org.solmerio.engine.commons.util.LineRangeSerializer;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CompactLines;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * A test or execution unit (if {@link #paths} is not null) with additional information, such as coverage and execution result.
 */
@NullMarked
public class TestInfo {

	private static final String DURATION_PROPERTY = "duration";

	/** The uniform path of the test. */
	@JsonProperty
	public final String uniformPath;

	/** List of the most specific test locations that make up the test. This means:<ul><li>(in a flat report) the single location also specified by the uniformPath<li>(in a non-flat report) the locations of its children in a flat report (thus might consist of more than one element).</ul>*/
	@JsonProperty
	@Nullable
	public final List<String> testLocations;

	/** List of parameter name-value-pairs associated to this test */
	@JsonProperty
	@Nullable
	public final List<TestParameter> parameters;

	/**
	 * The textual content (of the execution unit) of the test.
	 */
	@JsonProperty
	@Nullable
	public final String content;

	/** The duration in seconds. */
	@JsonProperty
	@Nullable
	public final Double duration;

	/** The execution result. May be null, indicating that only coverage is available. */
	@JsonProperty
	@Nullable
	public final ETestExecutionResult result;

	/** An error message or similar descriptive text. */
	@JsonProperty
	@Nullable
	public final String message;

	/** The path coverages of this test. Each {@link PathCoverage} may contain several files that are part of the same unit on disk (e.g. package or namespace). */
	@JsonProperty
	@Nullable
	public List<PathCoverage> paths;

	/** Pretty displayable name if different from {@link #uniformPath}. */
	@JsonProperty
	@Nullable
	public final String readableName;

	/** The hash of the executed or covered code/test. */
	@JsonProperty
	@Nullable
	public final String hash;

	/** The covered lines per file path. */
	@JsonProperty
	@JsonSerialize(contentUsing = LineRangeSerializer.class)
	@JsonDeserialize(contentUsing = LineRangeDeserializer.class)
	public final @Nullable Map<String, CompactLines> coverage;

	/** The properties obtained from this test execution. */
	@JsonProperty
	@Nullable
	public final Map<String, String> properties;

	/** A link to the external test instance associated with this test. */
	@JsonProperty
	@Nullable
	public final String externalLink;

	/** Spec item uniform paths associated with this test. */
	@JsonProperty
	@Nullable
	public final List<String> associatedSpecItems;

	/**
	 * Empty test with only the uniform path.
	 */
	public TestInfo(String uniformPath) {
		this.uniformPath = uniformPath;
		this.testLocations = null;
		this.parameters = null;
		this.content = null;
		this.duration = null;
		this.result = null;
		this.message = null;
		this.readableName = null;
		this.hash = null;
		this.coverage = null;
		this.properties = null;
		this.externalLink = null;
		this.associatedSpecItems = null;
	}

	/**
	 * Creates a path-less test.
	 */
	public TestInfo(String uniformPath, @Nullable Double duration, @Nullable ETestExecutionResult result, @Nullable Map<String, CompactLines> coverage) {
		this.uniformPath = uniformPath;
		this.duration = duration;
		this.result = result;
		this.coverage = coverage;
		this.testLocations = null;
		this.parameters = null;
		this.content = null;
		this.message = null;
		this.readableName = null;
		this.hash = null;
		// paths is the only non-final field; every other field must be set in each constructor.
		this.paths = null;
		this.properties = null;
		this.externalLink = null;
		this.associatedSpecItems = null;
	}

	/**
	 * Copy constructor with additional data. Take care to keep this up-to-date.
	 * */
	public TestInfo(TestInfo other, @Nullable Double duration, @Nullable ETestExecutionResult result, @Nullable Map<String, CompactLines> coverage, @Nullable String content) {
		this.uniformPath = other.uniformPath;
		this.testLocations = other.testLocations;
		this.parameters = other.parameters;
		this.message = other.message;
		this.readableName = other.readableName;
		this.hash = other.hash;
		this.properties = other.properties;
		this.externalLink = other.externalLink;
		this.associatedSpecItems = other.associatedSpecItems;
		// Content comes from the argument rather than from other, as do duration, result and
		// coverage below.
		this.content = content;

		this.duration = duration;
		this.result = result;
		// paths stays null here, so the copy counts as empty by isEmpty unless content, duration
		// or result is given.
		this.coverage = coverage;
		// The paths are not copied.
	}

	/**
	 * Creates static instance.
	 */
	@JsonCreator
	public TestInfo(@JsonProperty String uniformPath, @JsonProperty List<String> testLocations, @JsonProperty @Nullable List<TestParameter> parameters, @JsonProperty @Nullable String content, @JsonProperty(DURATION_PROPERTY) Double durationInSeconds, @JsonProperty ETestExecutionResult result, @JsonProperty @Nullable String message, @JsonProperty @Nullable String readableName, @JsonProperty @Nullable String hash, @JsonProperty @Nullable Map<String, CompactLines> coverage, @JsonProperty @Nullable Map<String, String> properties, @JsonProperty @Nullable String externalLink, @JsonProperty @Nullable List<String> associatedSpecItems) {
		this.uniformPath = uniformPath;
		this.testLocations = testLocations;
		this.parameters = parameters;
		this.content = content;
		// The JSON "duration" property maps to this field and is read as seconds.
		this.duration = durationInSeconds;
		this.result = result;
		this.message = message;
		this.readableName = readableName;
		this.hash = hash;
		this.coverage = coverage;
		this.properties = properties;
		this.externalLink = externalLink;
		this.associatedSpecItems = associatedSpecItems;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * Whether the {@link TestInfo} is mostly empty, meaning that it does not contain path information and has no associated additional data (content, duration, result).
	 * */
	@JsonIgnore
	public boolean isEmpty() {
		// Coverage, message and other data do not count; a test with only coverage is still empty.
		return content == null
				&& duration == null
				&& result == null
				&& CollectionUtils.isNullOrEmpty(paths);
	}

	@Override
	public final boolean equals(Object o) {
		if (o instanceof TestInfo) {
			TestInfo other = (TestInfo) o;
			// paths is compared even though it is mutable, so changing it after insertion into a
			// hashed set changes the hash.
			return Objects.equals(uniformPath, other.uniformPath)
					&& Objects.equals(testLocations, other.testLocations)
					&& Objects.equals(parameters, other.parameters)
					&& Objects.equals(content, other.content)
					&& Objects.equals(duration, other.duration)
					&& result == other.result
					&& Objects.equals(message, other.message)
					&& Objects.equals(paths, other.paths)
					&& Objects.equals(readableName, other.readableName)
					&& Objects.equals(hash, other.hash)
					&& Objects.equals(coverage, other.coverage)
					&& Objects.equals(properties, other.properties)
					&& Objects.equals(externalLink, other.externalLink)
					&& Objects.equals(associatedSpecItems, other.associatedSpecItems);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(uniformPath, testLocations, parameters, content, duration, result, message, paths, readableName, hash, coverage, properties, externalLink, associatedSpecItems);
	}
}
