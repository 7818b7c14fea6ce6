package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue.MethodReference;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.NumberInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributionBase;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * The test gaps of a project in the 30 days before the snapshot, the methods executed in that time and the daily
 * trend of the test gaps.
 */
@IndexValueClass
public class TestGapAnalysisComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	/** The states a test gap assessment counts methods in. */
	public static final Set<ETestGapState> EXPECTED_TEST_GAP_COUNT_STATES = Collections.unmodifiableSet(
			EnumSet.of(ETestGapState.UNCHANGED, ETestGapState.TESTED_CHURN, ETestGapState.UNTESTED_ADDITION,
					ETestGapState.UNTESTED_CHANGE));

	private static final String TEST_GAPS_KEY = "30 days TGA";

	private static final String EXECUTED_METHODS_KEY = "Executed methods";

	private static final String TREND_KEY = "Biggest deviation in 30 day TGA trend";

	/** The methods per test gap state in the 30 days before the snapshot. */
	@JsonProperty
	private final CounterSet<ETestGapState> testGapCounts;

	/** The number of methods executed in the 30 days before the snapshot. */
	@JsonProperty
	private final int executedMethodCount;

	/** The methods executed, if the snapshot is detailed. */
	@JsonProperty
	private final @Nullable List<MethodReference> executedMethods;

	/** The daily trend of the test gaps, if there is data. */
	@JsonProperty
	private final @Nullable TgaTrend trend;

	@JsonCreator
	public TestGapAnalysisComparisonContribution(@JsonProperty String contributor, @JsonProperty String project,
			@JsonProperty CounterSet<ETestGapState> testGapCounts, @JsonProperty int executedMethodCount,
			@JsonProperty @Nullable List<MethodReference> executedMethods, @JsonProperty @Nullable TgaTrend trend) {
		super(contributor, project);
		assertOnlyExpectedStates(testGapCounts.getKeys(), EXPECTED_TEST_GAP_COUNT_STATES);
		this.testGapCounts = testGapCounts;
		this.executedMethodCount = executedMethodCount;
		this.executedMethods = executedMethods;
		this.trend = trend;
	}

	@Override
	public Map<String, IInstanceComparisonValue> getValues(ComparisonContext context) {
		Map<String, IInstanceComparisonValue> values = new HashMap<>();
		values.put(TEST_GAPS_KEY,
				new NumberInstanceComparisonValue(TEST_GAPS_KEY, TgaAggregationUtils.countTestGaps(testGapCounts), null));
		values.put(EXECUTED_METHODS_KEY, new NumberInstanceComparisonValue(EXECUTED_METHODS_KEY, executedMethodCount,
				executedMethods == null ? null : key -> getExecutedMethodExamples(executedMethods)));
		if (trend != null) {
			values.put(TREND_KEY, new TgaTrendInstanceComparisonValue(TREND_KEY, trend));
		}
		return values;
	}

	private static Map<String, DetailedInstanceComparisonValue> getExecutedMethodExamples(
			List<MethodReference> methods) {
		Map<String, DetailedInstanceComparisonValue> examples = new TreeMap<>();
		for (MethodReference method : methods) {
			examples.put(method.getMethodLocation().toIndexKey(), DetailedInstanceComparisonValue.ofMethodCoverage(method));
		}
		return examples;
	}

	/** Asserts that the given states are all expected ones. */
	static void assertOnlyExpectedStates(Collection<ETestGapState> states, Set<ETestGapState> expectedStates) {
		CCSMAssert.isTrue(expectedStates.containsAll(states),
				() -> "Unexpected test gap states " + states + ", expected only " + expectedStates);
	}

	/** The description of the state as shown in a comparison. */
	static String getTestGapStateDescription(ETestGapState state) {
		return state.getShortDescription().toLowerCase();
	}
}
