package org.solmerio.engine.index.shared.tests;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.collect.Iterables.getOnlyElement;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.hash.Hashing;
import com.melnevo.commons.utils.StringPool;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * JSON definition for individual test results.
 */
@ExportToTypeScript
public class TestExecution implements Serializable {

	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1;

	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";

	private static final String TEST_LOCATIONS_PROPERTY = "testLocations";

	private static final String DURATION_SECONDS_PROPERTY = "durationSeconds";

	private static final String RESULT_PROPERTY = "result";

	private static final String MESSAGE_PROPERTY = "message";

	protected static final String HASH_PROPERTY = "hash";

	private static final String EXTERNAL_LINK_PROPERTY = "externalLink";

	private static final String EXECUTION_UNIT_PROPERTY = "executionUnit";

	/** Maximum length of a test name before it gets truncated. */
	public static final int MAX_TEST_NAME_LENGTH = 400;

	/** Number of test name characters kept visible when a name is truncated. */
	public static final int MAX_TEST_NAME_LENGTH_WITHOUT_HASH = 347;

	@JsonProperty("uniformPath")
	private final String uniformPath;

	@JsonProperty("testLocations")
	private @Nullable List<String> testLocations;

	/** The duration of a test in seconds */
	@JsonProperty("durationSeconds")
	private final double durationSeconds;

	/** The result of a test */
	@JsonProperty("result")
	private final ETestExecutionResult result;

	/**
	 * An optional URL for getting more information about the test from an external
	 * system
	 */
	@JsonProperty("externalLink")
	private final @Nullable String externalLink;

	/** An optional failure message. May be null for passed tests. */
	@JsonProperty("message")
	private final @Nullable String message;

	/** An optional hash identifying this test. */
	@JsonProperty("hash")
	protected final @Nullable String hash;

	/**
	 * The execution unit this test was executed on, e.g. an host name in a cluster.
	 */
	@JsonProperty("executionUnit")
	private final @Nullable String executionUnit;

	/** The spec items (e.g. requirements) the test is associated with, if the report names them. */
	@JsonProperty("associatedSpecItems")
	private @Nullable List<String> associatedSpecItems;

	private TestExecution(UniformPath uniformPath, @Nullable List<String> testLocations, double durationSeconds,
			ETestExecutionResult result, @Nullable String message, @Nullable String hash,
			@Nullable String externalLink, @Nullable String executionUnit) {
		// The path is converted back to a string here so it goes through the same checks as JSON
		// input.
		this(uniformPath.toString(), testLocations, durationSeconds, result, message, hash, externalLink, executionUnit);
	}

	@JsonCreator
	public TestExecution(@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty("testLocations") @Nullable List<String> testLocations,
			@JsonProperty("durationSeconds") double durationSeconds, @JsonProperty("result") ETestExecutionResult result,
			@JsonProperty("message") @Nullable String message, @JsonProperty("hash") @Nullable String hash,
			@JsonProperty("externalLink") @Nullable String externalLink,
			@JsonProperty("executionUnit") @Nullable String executionUnit) {

		// All validation runs before any field is assigned, so an invalid input never yields an
		// instance.
		TestUniformPathUtils.assertIsTestExecutionPath(uniformPath);
		// Reached from Builder.build() when setResult was never called, so building without a
		// result throws.
		checkArgument(result != null, "Result can't be null for test execution");
		// A NaN duration also fails this check, because NaN >= 0.0 is false.
		checkArgument(durationSeconds >= 0.0, "Test duration can't be negative");
		this.uniformPath = StringPool.intern(uniformPath);
		this.testLocations = testLocations;
		this.durationSeconds = durationSeconds;
		this.result = result;
		this.message = message;
		this.hash = hash;
		this.externalLink = externalLink;
		this.executionUnit = executionUnit;
	}

	/** Returns the spec items the test is associated with, or null if the report named none. */
	public @Nullable List<String> getAssociatedSpecItems() {
		return associatedSpecItems;
	}

	/** Returns a copy of this execution stored under the given (test execution) uniform path. */
	public TestExecution copyWithUniformPath(UniformPath uniformPath) {
		TestExecution copy = new TestExecution(uniformPath, testLocations, durationSeconds, result, message, hash,
				externalLink, executionUnit);
		copy.associatedSpecItems = associatedSpecItems;
		return copy;
	}

	/**
	 * Merges two executions of the same uniform path: the result is the execution with the better result, with the
	 * longer of both durations.
	 */
	public static TestExecution mergeWithBestResult(TestExecution first, TestExecution second) {
		TestExecution best = first;
		if (ETestExecutionResult.worst(first.result, second.result) == first.result && first.result != second.result) {
			best = second;
		}
		TestExecution merged = new TestExecution(best.uniformPath, best.testLocations,
				Math.max(first.durationSeconds, second.durationSeconds), best.result, best.message, best.hash,
				best.externalLink, best.executionUnit);
		merged.associatedSpecItems = best.associatedSpecItems;
		return merged;
	}

	/** Returns full uniform path of this test execution. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns full uniform path of this test execution. */
	public UniformPath toUniformPath() {
		// The conversion runs on every call; only the string form is stored.
		return UniformPathCompatibilityUtil.convert(uniformPath);
	}

	/** Returns the locations associated with this test execution. */
	public @Nullable List<String> getTestLocations() {
		return testLocations;
	}

	/** Returns the duration of a test in milliseconds. */
	public double getDurationMillis() {
		// For example, 1.5 seconds gives 1500.0.
		return durationSeconds * 1000.0;
	}

	/** Returns the duration of a test in seconds. */
	public double getDurationSeconds() {
		return durationSeconds;
	}

	/** Returns the result of this test execution. */
	public ETestExecutionResult getResult() {
		return result;
	}

	/**
	 * Returns the external link of this test execution or null if no link is set.
	 */
	public String getExternalLink() {
		return externalLink;
	}

	/**
	 * Returns an optional message e.g. for failing tests. May be empty for passed
	 * tests.
	 */
	public Optional<String> getMessage() {
		return Optional.ofNullable(message);
	}

	/**
	 * The execution unit this test was executed on, e.g. a host name in a cluster.
	 */
	public @Nullable String getExecutionUnit() {
		return executionUnit;
	}

	/** Returns the hash of this test execution. */
	public @Nullable String getHash() {
		return hash;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/** Whether this test execution is a failure. */
	public boolean isFailure() {
		// IGNORED, SKIPPED and INCONCLUSIVE do not count as failures here.
		return result == ETestExecutionResult.ERROR || result == ETestExecutionResult.FAILURE;
	}

	/**
	 * Convert the {@link ETestExecutionResult} into an {@link Assessment}.
	 */
	public Assessment createAssessment() {

		switch (result) {
		case PASSED:
			return new Assessment(ETrafficLightColor.GREEN);
		case IGNORED:
			return new Assessment(ETrafficLightColor.YELLOW);
		case SKIPPED:
			return new Assessment(ETrafficLightColor.YELLOW);
		case ERROR:
			return new Assessment(ETrafficLightColor.RED);
		case FAILURE:
			return new Assessment(ETrafficLightColor.RED);
		case INCONCLUSIVE:
			return new Assessment(ETrafficLightColor.YELLOW);
		// Any result not listed above maps to UNKNOWN.
		default:
			return new Assessment(ETrafficLightColor.UNKNOWN);
		}
	}

	/**
	 * Merge a list of test executions of the same uniform path to a single
	 * execution. The result will take the {@link #durationSeconds} of the slowest
	 * execution and select the worst {@link #result}.
	 */
	public static TestExecution merge(Collection<TestExecution> testExecutions) {
		// An empty collection is rejected with IllegalArgumentException.
		checkArgument(!testExecutions.isEmpty(), "Can't merge empty collection of test executions.");
		// A single execution is returned as the same instance, without building a new one.
		if (testExecutions.size() == 1) {
			return getOnlyElement(testExecutions);
		}

		Iterator<TestExecution> it = testExecutions.iterator();
		TestExecution worstExecution = it.next();
		while (it.hasNext()) {
			TestExecution nextExecution = it.next();
			checkArgument(nextExecution.uniformPath.equals(worstExecution.uniformPath),
					"Can't merge test executions from separate uniform paths.");
			// If both results are equal, the current one stays. Among equally bad executions, the
			// first in iteration order is kept.
			if (ETestExecutionResult.worst(nextExecution.result, worstExecution.result) != worstExecution.result) {
				// the latest execution was worse, select it instead
				worstExecution = nextExecution;
			}
		}
		// The duration is the maximum over all executions. Message, hash, locations, link and
		// execution unit all come from the single worst execution.
		double maxDurationSeconds = testExecutions.stream().mapToDouble(TestExecution::getDurationSeconds).max()
				.getAsDouble();

		return new TestExecution(worstExecution.uniformPath, worstExecution.getTestLocations(), maxDurationSeconds,
				worstExecution.result, worstExecution.message, worstExecution.hash, worstExecution.externalLink,
				worstExecution.getExecutionUnit());
	}

	/**
	 * Builder for building test execution objects. To obtain a builder, use one of
	 * the static creator methods in {@link Builder}.
	 */
	public static class Builder {

		/**
		 * Matches a slash that is not preceded by a backslash, so "a/b\/c" becomes "a.b\/c" and
		 * the escaped slash stays inside one segment.
		 */
		private static final Pattern UNESCAPED_SLASH = Pattern.compile("(?<!\\\\)/");

		private final UniformPath uniformPath;

		private @Nullable List<String> testLocations;

		/** The duration of the test in seconds (stored as double) */
		private double durationInSeconds = 0.0;

		/** The result of a test */
		private ETestExecutionResult result;

		/** An optional failure message. May be null for passed tests. */
		private String failureMessage;

		/** An optional hash identifying the test. */
		private @Nullable String hash;

		/** An optional external link related to the test. */
		private String externalLink;

		/**
		 * The execution unit this test was executed on, e.g. a host name in a cluster.
		 */
		private @Nullable String executionUnit;

		/** The spec items the test is associated with, if any. */
		private @Nullable List<String> associatedSpecItems;

		/**
		 * Creates a builder for the given uniform path, which must be a test
		 * execution path.
		 */
		private Builder(UniformPath uniformPath) {
			checkArgument(uniformPath.isTestExecutionPath(),
					"Uniform path for test execution must start with -test-execution- but was " + uniformPath);
			this.uniformPath = uniformPath;
		}

		/**
		 * Creates a builder for the given path relative to the test execution root.
		 */
		private Builder(RelativeUniformPath uniformPath) {
			// The relative path is resolved against the test execution root, so a path that
			// already carries the prefix would end up with it twice.
			checkArgument(!uniformPath.toString().startsWith(UniformPath.EType.TEST_EXECUTION.getPrefix()),
					"Uniform path for test execution must not start with -test-execution- but was " + uniformPath);
			this.uniformPath = UniformPath.testExecutionRoot().resolve(uniformPath);
		}

		/**
		 * Creates a builder from the fully qualified class name of the test (which may
		 * use "." or unescaped "/" to separate packages) and the test name (e.g. a
		 * method name). The test name is escaped as a single path segment.
		 */
		public static Builder fromClassAndName(String fullyQualifiedClassName, String testName) {
			fullyQualifiedClassName = UNESCAPED_SLASH.matcher(fullyQualifiedClassName).replaceAll(".");
			// String.split drops trailing empty strings, so a class name ending in "." gets no
			// empty last segment.
			return fromPathAndName(Arrays.asList(fullyQualifiedClassName.split("\\.")), testName);
		}

		/**
		 * Creates a builder with the given unescaped uri, building a {@link UniformPath}.
		 */
		public static Builder fromUniformPath(String path) {
			// The whole path string is passed through truncateIfNeeded here, not just the last
			// segment, so the length limit counts the full path.
			return new Builder(UniformPathCompatibilityUtil.convert(truncateIfNeeded(path)));
		}

		/**
		 * Creates a builder with the given unescaped relative uri, building a {@link RelativeUniformPath}.
		 */
		public static Builder fromRelativePath(String path) {
			return new Builder(UniformPathCompatibilityUtil.convertRelative(truncateIfNeeded(path)));
		}

		private static Builder fromPathAndName(List<String> pathSegments, String testName) {
			return new Builder(RelativeUniformPath.of(CollectionUtils.map(pathSegments, UniformPath::escapeSegment))
					.addSuffix(UniformPath.escapeSegment(truncateIfNeeded(testName))));
		}

		/**
		 * Truncates a given test name if <i>either</i> it is longer than
		 * {@link #MAX_TEST_NAME_LENGTH} characters <i>or</i> it spans more than one
		 * line. At most the first {@link #MAX_TEST_NAME_LENGTH_WITHOUT_HASH}
		 * characters of its first line are kept. The remaining characters are replaced
		 * by their hash.
		 *
		 * @param testName the test name before truncation.
		 * @return the truncated test name or the test name, if no truncation was
		 *         applied.
		 */
		public static String truncateIfNeeded(String testName) {
			String testNameFirstLine = StringUtils.getFirstLine(testName);
			// A name is kept unchanged only if it is at most MAX_TEST_NAME_LENGTH characters and
			// has no line break. A single-line name of 400 characters passes; one of 401
			// characters, or any multi-line name, is truncated.
			if (testName.length() <= MAX_TEST_NAME_LENGTH && testNameFirstLine.length() == testName.length()) {
				return testName;
			}
			// Keep at most MAX_TEST_NAME_LENGTH_WITHOUT_HASH characters of the first line;
			// everything after them, including later lines, goes into the hash. For a
			// 500-character single-line name, 347 characters stay and 153 are hashed. A multi-line
			// name whose first line has 10 characters keeps only those 10.
			int visibleTestCharacters = Math.min(testNameFirstLine.length(), MAX_TEST_NAME_LENGTH_WITHOUT_HASH);
			return buildTruncatedTestName(testName.substring(0, visibleTestCharacters),
					testName.substring(visibleTestCharacters));
		}

		/**
		 * Builds a truncated test name from the visible prefix and a hash of the
		 * remaining part.
		 *
		 * @param prefix        the visible prefix of the test name.
		 * @param truncatedPart the remaining part that is to be replaced by its hash.
		 * @return the truncated string.
		 */
		public static @NonNull String buildTruncatedTestName(String prefix, String truncatedPart) {
			// The 128-bit murmur3 hash prints as 32 hex characters. With a 347-character prefix
			// the result is 347 + 20 + 32 + 1 = 400 characters, exactly MAX_TEST_NAME_LENGTH.
			return prefix + "[hashed parameters: " + hashToString(truncatedPart) + "]";
		}

		/**
		 * Hashes a test parameter to make the test name in the path shorter.
		 *
		 * @param testParameter the test parameter.
		 * @return a suffix for the test name.
		 */
		private static @NonNull String hashToString(String testParameter) {
			return Hashing.murmur3_128().hashString(testParameter, StandardCharsets.UTF_8).toString();
		}

		/**
		 * Creates a new builder for the given uniform path that copies all other
		 * attributes of this builder.
		 */
		public Builder fromBuilder(UniformPath uniformPath) {

			Builder builder = new Builder(uniformPath);
			builder.setDurationInSeconds(this.durationInSeconds);
			builder.setResult(this.result);
			builder.setHash(this.hash);
			// This goes through setFailureMessage again, so a null message on this builder leaves
			// the new builder's message unset.
			builder.setFailureMessage(this.failureMessage);
			builder.setExternalLink(this.externalLink);
			builder.setExecutionUnit(this.executionUnit);
			// The same list instance is shared between both builders, not copied.
			builder.setTestLocations(this.testLocations);
			builder.setAssociatedSpecItems(this.associatedSpecItems);
			return builder;
		}

		/**
		 * Set the failure message. Null or blank messages are ignored. Leading and
		 * trailing whitespace as well as whitespace at the beginning of lines is
		 * removed.
		 */
		public Builder setFailureMessage(String failureMessage) {
			if (failureMessage != null) {
				failureMessage = StringUtils.removeWhitespaceAtBeginningOfLine(failureMessage.trim());

				// A blank message leaves any earlier message in place instead of clearing it.
				if (!failureMessage.isEmpty()) {
					this.failureMessage = failureMessage;
				}
			}
			return this;
		}

		/** Set the execution duration of the test. */
		public Builder setDuration(Duration duration) {
			// Duration.toMillis truncates sub-millisecond parts, so 1500 microseconds is stored as
			// 0.001 seconds. A negative duration is only rejected at build().
			return setDurationInSeconds(duration.toMillis() / 1000.0);
		}

		/** Set the execution duration of the test in seconds. */
		public Builder setDurationInSeconds(double durationInSeconds) {
			this.durationInSeconds = durationInSeconds;
			return this;
		}

		/** Set the result of the test. */
		public Builder setResult(ETestExecutionResult result) {
			this.result = result;
			return this;
		}

		/** Set an optional hash identifying the test. */
		public Builder setHash(@Nullable String hash) {
			this.hash = hash;
			return this;
		}

		/** Set an optional external link related to the test. */
		public Builder setExternalLink(String externalLink) {
			this.externalLink = externalLink;
			return this;
		}

		/** Set an execution unit the test was executed on. */
		public Builder setExecutionUnit(String executionUnit) {
			this.executionUnit = executionUnit;
			return this;
		}

		/** Builds the final {@link TestExecution} instance. */
		public TestExecution build() {
			TestExecution execution = new TestExecution(uniformPath, testLocations, durationInSeconds, result,
					failureMessage, hash, externalLink, executionUnit);
			execution.associatedSpecItems = associatedSpecItems;
			return execution;
		}

		/** Sets the spec items the test is associated with. */
		public Builder setAssociatedSpecItems(@Nullable List<String> associatedSpecItems) {
			this.associatedSpecItems = associatedSpecItems;
			return this;
		}

		/** Returns the uniform path of the test execution built by this builder. */
		public UniformPath getUniformPath() {
			return uniformPath;
		}

		/** Set the location of the test. */
		public Builder setTestLocations(@Nullable List<String> testLocations) {
			this.testLocations = testLocations;
			return this;
		}
	}
}
