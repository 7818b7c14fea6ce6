package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;

/**
 * Enumeration of implemented prioritization strategies
 */
public enum ETestPrioritizationStrategy implements ITestPrioritizationStrategyType {

	/** All tests in the recommendation are returned in the order received from the TIA */
	NONE(NoPrioritizationStrategy.class),

	/** Randomly orders tests without incorporating additional information */
	FULLY_RANDOM(FullyRandomPrioritizationStrategy.class),

	/**
	 * Randomly orders tests but puts non-impacted tests last.
	 */
	RANDOM_BUT_IMPACTED_FIRST(RandomButImpactedFirstPrioritizationStrategy.class),

	/** Orders the tests by maximum additional coverage per time unit they execute */
	ADDITIONAL_COVERAGE_PER_TIME(AdditionalCoveragePerTimePrioritizationStrategy.class),

	/**
	 * <p>
	 * Orders the tests like {@link #ADDITIONAL_COVERAGE_PER_TIME}.
	 * </p>
	 * <p>
	 * BUT after a specific threshold of already added tests, we need to prioritize test to a new package. A package
	 * in this context is a directory-based segmentation of the source code such as defined in the
	 * {@link PackageUtils}
	 * </p>
	 * <p>
	 * Crudely put: No developer or QA person is able to test and fix one changed Imports.cs class. We need to check
	 * whether things work as expected on the entire package the Imports class belongs to. Therefore we don't want to
	 * prioritize several test to the different classes inside the package.
	 * </p>
	 * <p>
	 * Therefore this strategy prioritized primarily based on additional coverage considerations, but switches to a
	 * different package, if there were a lot of test to the current package prioritized in a row.
	 * </p>
	 */
	CHEAP_ADDITIONAL_COVERAGE_PER_TIME(CheapAdditionalCoveragePerTimePrioritizationStrategy.class);

	/** This is the strategy to be used if none is explicitly set */
	public static ETestPrioritizationStrategy getDefault() {
		// Callers that do not set a strategy get coverage-per-time ordering, so changing this
		// constant changes the order for every such request.
		return ADDITIONAL_COVERAGE_PER_TIME;
	}

	private Class<? extends ITestPrioritizationStrategy> strategyImplementationClass;

	/**
	 * Each constant binds exactly one implementation class; create() instantiates it reflectively,
	 * so that class needs an accessible no-argument constructor.
	 */
	ETestPrioritizationStrategy(Class<? extends ITestPrioritizationStrategy> strategyImplementationClass) {
		this.strategyImplementationClass = strategyImplementationClass;

	}

	@Override
	public Class<? extends ITestPrioritizationStrategy> getStrategyImplementationClass() {
		return strategyImplementationClass;
	}

	/**
	 * Instantiates the strategy implementation for this type of strategy using the strategies implementation class
	 */
	@Override
	public ITestPrioritizationStrategy create() throws ReflectiveOperationException {
		// A new instance is created on every call, so strategies may keep per-run state without
		// sharing it between prioritizations; constructor failures surface as
		// ReflectiveOperationException.
		return strategyImplementationClass.newInstance();
	}

}
