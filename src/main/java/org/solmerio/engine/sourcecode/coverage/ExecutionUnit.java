package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Data class for parsed test execution reports.
 * <p>
 * Objects of this class should be {@link IndexMember}s, therefore its contents should consists only of plain data to
 * avoid blocking backups with unpredictable exceptions.
 */
@IndexValueClass(containedInBackup = true)
public class ExecutionUnit implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The uniform path which identifies this execution unit. */
	@JsonProperty
	private final String uniformPath;

	/** The execution result. */
	@JsonProperty
	@Nullable
	private ETestExecutionResult result = null;

	/** The hash of the code or test executed by this execution unit. */
	@JsonProperty
	@Nullable
	private String hash = null;

	/** The duration in seconds. */
	@JsonProperty("duration")
	@Nullable
	private Double durationSeconds = null;

	/** The tests that were executed in this execution unit. */
	@JsonProperty
	private List<String> tests = new ArrayList<>();

	/** The external link. */
	@JsonProperty
	@Nullable
	private String externalLink = null;

	/**
	 * Constructor which only initializes the uniform path. All other fields have to be set after object creation via the
	 * corresponding setters.
	 */
	@JsonCreator
	public ExecutionUnit(@JsonProperty String uniformPath) {
		// Only the path is set; result, hash, duration and link stay null and tests starts empty.
		this.uniformPath = uniformPath;
	}

	/** The uniform path which identifies this execution unit. */
	public String getUniformPath() {
		return uniformPath;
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

	/** @see #hash */
	@Nullable
	public String getHash() {
		return hash;
	}

	/** @see #hash */
	public void setHash(@Nullable String hash) {
		this.hash = hash;
	}

	/** @see #durationSeconds */
	@Nullable
	public Double getDurationSeconds() {
		return durationSeconds;
	}

	/** The duration or {@code null} if it is empty. */
	@Nullable
	public Duration getDuration() {
		if (durationSeconds == null) {
			return null;
		}
		// Rounds to whole milliseconds, so 1.2345 seconds becomes 1235 ms; sub-millisecond
		// precision is dropped.
		return Duration.ofMillis(Math.round(durationSeconds * 1000));
	}

	/** @see #durationSeconds */
	public void setDurationSeconds(@Nullable Double durationSeconds) {
		this.durationSeconds = durationSeconds;
	}

	/** @see #tests */
	public List<String> getTests() {
		// The live list is returned, so callers can change this unit's tests.
		return tests;
	}

	/** Adds a single test to the list of {@link #tests}. */
	public void addTest(String test) {
		tests.add(test);
	}

	/** @see #externalLink */
	@Nullable
	public String getExternalLink() {
		return externalLink;
	}

	/** @see #externalLink */
	public void setExternalLink(@Nullable String externalLink) {
		this.externalLink = externalLink;
	}

	/**
	 * Merges a set of {@link ExecutionUnit}s into a single new {@link ExecutionUnit}.
	 * <p>
	 * We merge fields as follows:
	 * <ul>
	 * <li>uniformPath: We take the uniformPath of the first unit in the list.</li>
	 * <li>result: We take the "worst" result according to {@link ETestExecutionResult#worst}.</li>
	 * <li>duration: We take the maximum among the durations.</li>
	 * <li>hash: We take the hash of the first unit in the list.</li>
	 * <li>tests: All tests are merged into a distinct list.</li>
	 * <li>externalLink: We take the link of the first unit in the list.</li>
	 */
	public static ExecutionUnit merge(Collection<ExecutionUnit> executionUnits) {
		// An empty collection is rejected with IllegalArgumentException.
		Preconditions.checkArgument(!executionUnits.isEmpty(), "Can't merge empty collection of execution units.");
		if (executionUnits.size() == 1) {
			// A single unit is returned as is, not copied, so changes to the result also change
			// the input unit.
			return Iterables.getOnlyElement(executionUnits);
		}

		Iterator<ExecutionUnit> it = executionUnits.iterator();
		// Seeding with PASSED means a first unit with no result still yields a non-null starting
		// value, provided worst prefers the non-null one.
		ETestExecutionResult worstResult = ETestExecutionResult.worst(it.next().getResult(), ETestExecutionResult.PASSED);
		while (it.hasNext()) {
			ExecutionUnit nextExecution = it.next();
			// The candidate replaces the current value only when worst would pick something else,
			// so ties keep the earlier result.
			if (ETestExecutionResult.worst(nextExecution.getResult(), worstResult) != worstResult) {
				worstResult = nextExecution.getResult();
			}
		}

		// Units without a duration are ignored; if none has one, the merged duration stays null.
		Double maxDurationSeconds = executionUnits.stream().map(ExecutionUnit::getDurationSeconds).filter(Objects::nonNull)
				.max(Double::compare).orElse(null);

		// A fresh iterator is taken because the one above is exhausted; "first" depends on the
		// collection's iteration order.
		ExecutionUnit executionUnitFromFirstParent = executionUnits.iterator().next();
		ExecutionUnit executionUnit = new ExecutionUnit(executionUnitFromFirstParent.uniformPath);
		executionUnit.setResult(worstResult);
		executionUnit.setDurationSeconds(maxDurationSeconds);
		executionUnit.setHash(executionUnitFromFirstParent.hash);
		// distinct keeps the first occurrence of each test, preserving order across units.
		executionUnits.stream().map(ExecutionUnit::getTests).flatMap(Collection::stream).distinct()
				.forEach(executionUnit::addTest);
		executionUnit.setExternalLink(executionUnitFromFirstParent.externalLink);
		return executionUnit;
	}
}
