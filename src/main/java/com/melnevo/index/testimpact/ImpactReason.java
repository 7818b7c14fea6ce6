package com.melnevo.index.testimpact;

import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Contains all impact reasons for a node in the call/test-case graph.
 */
@IndexValueClass
public class ImpactReason {

	/** The most recent timestamp of a code change impacted by this node. */
	private final @Nullable Long timestampOfLastChange;

	/** The result of the most recent test execution. */
	private final @Nullable ETestExecutionResult lastTestExecutionResult;

	/** The list of changed method IDs with the timestamp of the last change. */
	private final HashMap<MethodId, Long> changedMethods = new HashMap<>();

	/** Creates a new reason for a code change at the given timestamp. */
	static ImpactReason codeChangeAt(long timestamp, Collection<MethodId> changedMethods) {
		// Every changed method gets the same timestamp, so later merges can keep the newest change
		// per method.
		HashMap<MethodId, Long> methods = new HashMap<>();
		for (MethodId changedMethod : changedMethods) {
			methods.put(changedMethod, timestamp);
		}
		// The reason-level timestamp is set even when the collection is empty, so
		// isCodeChangeReasonAfter can be true without any changed method.
		return new ImpactReason(timestamp, methods, null);
	}

	/**
	 * Creates a new reason for a code change corresponding to a code deletion at
	 * the given timestamp.
	 */
	static ImpactReason codeDeletionAt(long timestamp) {
		// A deletion has no surviving method to record; only the timestamp marks the reason as a
		// code change.
		HashMap<MethodId, Long> methods = new HashMap<>();
		return new ImpactReason(timestamp, methods, null);
	}

	/** Creates a new reason for the given test execution result. */
	static ImpactReason testResultOf(ETestExecutionResult executionResult) {
		return new ImpactReason(null, null, executionResult);
	}

	/** Create a new {@link ImpactReason} with the given properties */
	ImpactReason(@Nullable Long timestampOfLastChange, @Nullable HashMap<MethodId, Long> changedMethods,
			@Nullable ETestExecutionResult lastTestExecutionResult) {
		this.timestampOfLastChange = timestampOfLastChange;
		// A null map is treated like an empty one, so changedMethods is never null.
		if (changedMethods != null) {
			// Entries are copied, so later changes to the caller's map do not reach this reason.
			this.changedMethods.putAll(changedMethods);
		}
		this.lastTestExecutionResult = lastTestExecutionResult;
	}

	/**
	 * Merges the two given reasons and returns a new reason. From both reasons, the
	 * most recent timestamp / the worst test execution result is used.
	 */
	static ImpactReason merge(ImpactReason first, ImpactReason second) {
		Long timestamp = first.timestampOfLastChange;
		if (timestamp == null
				|| (second.timestampOfLastChange != null && second.timestampOfLastChange > timestamp)) {
			// A null timestamp counts as missing, so merging with a test-result-only reason keeps
			// the other side's timestamp.
			timestamp = second.timestampOfLastChange;
		}

		ETestExecutionResult result = first.lastTestExecutionResult;
		// Enum declaration order stands for severity here: a higher ordinal wins, so reordering
		// ETestExecutionResult changes merge results.
		if (result == null || (second.lastTestExecutionResult != null
				&& second.lastTestExecutionResult.ordinal() > result.ordinal())) {
			result = second.lastTestExecutionResult;
		}

		HashMap<MethodId, Long> changedMethods = ImpactReason.merge(first.changedMethods, second.changedMethods);

		return new ImpactReason(timestamp, changedMethods, result);
	}

	private static HashMap<MethodId, Long> merge(HashMap<MethodId, Long> left, HashMap<MethodId, Long> right) {
		// A fresh map is built, so neither input reason is modified.
		HashMap<MethodId, Long> merged = new HashMap<>(left);
		// On a key present in both maps the later timestamp is kept, e.g. 100 and 250 merge to
		// 250.
		right.forEach((key, value) -> merged.merge(key, value, Long::max));
		return merged;
	}

	/**
	 * Use the mapping function to transform all stored methods in place. Returns
	 * true if any of the mapped values does not equal the previous value.
	 */
	public <E extends Exception> boolean transform(FunctionWithException<MethodId, Optional<MethodId>, E> mapping)
			throws E {
		Map<MethodId, Long> mappedChangedMethods = new HashMap<>();
		boolean hadChanges = false;
		for (MethodId method : changedMethods.keySet()) {
			Optional<MethodId> mappedMethod = mapping.apply(method);
			if (mappedMethod.isEmpty()) {
				// We map to an empty value, so we dropped it
				hadChanges = true;
				continue;
			}
			// Either we already had changes or the mapped method differs from the
			// previous one
			hadChanges = hadChanges || !method.equals(mappedMethod.get());
			// If two methods map to the same new ID, the one iterated last overwrites the other's
			// timestamp.
			mappedChangedMethods.put(mappedMethod.get(), changedMethods.get(method));
		}
		// The new entries are gathered first and swapped in afterwards, because changing
		// changedMethods while iterating its key set would throw.
		changedMethods.clear();
		changedMethods.putAll(mappedChangedMethods);
		return hadChanges;
	}

	/** Indicates whether this is a failure reason. */
	public boolean isFailReason() {
		return EnumSet.of(ETestExecutionResult.ERROR, ETestExecutionResult.FAILURE).contains(lastTestExecutionResult);
	}

	/** Indicates whether this is a skip reason. */
	public boolean isSkipReason() {
		return EnumSet.of(ETestExecutionResult.IGNORED, ETestExecutionResult.SKIPPED)
				.contains(lastTestExecutionResult);
	}

	/**
	 * Indicates whether this is a code change reason after the given timestamp.
	 */
	public boolean isCodeChangeReasonAfter(long baseline) {
		// The comparison is strict: a change at exactly the baseline does not count.
		return timestampOfLastChange != null && timestampOfLastChange > baseline;
	}

	/**
	 * Gets all methods that have been changed after the given baseline timestamp
	 */
	public Set<MethodId> getChangedMethodLocations(long baselineTimestamp) {
		return changedMethods.entrySet().stream().filter(entry -> entry.getValue() > baselineTimestamp)
				.map(Map.Entry::getKey).collect(Collectors.toSet());
	}

	/**
	 * The live map is returned, so callers that modify it change this reason and its hash code.
	 */
	HashMap<MethodId, Long> getChangedMethods() {
		return changedMethods;
	}

	@Nullable
	ETestExecutionResult getLastTestExecutionResult() {
		return lastTestExecutionResult;
	}

	@Nullable
	Long getTimestampOfLastChange() {
		return timestampOfLastChange;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ImpactReason that = (ImpactReason) o;
		return Objects.equals(timestampOfLastChange, that.timestampOfLastChange)
				&& lastTestExecutionResult == that.lastTestExecutionResult
				&& Objects.equals(changedMethods, that.changedMethods);
	}

	@Override
	public int hashCode() {
		return Objects.hash(timestampOfLastChange, lastTestExecutionResult, changedMethods);
	}
}
