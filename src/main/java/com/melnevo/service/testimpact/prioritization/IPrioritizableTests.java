package com.melnevo.service.testimpact.prioritization;

import java.util.BitSet;
import java.util.Optional;
import java.util.Set;

/**
 * Something that can be ordered by a {@link ITestPrioritizationStrategy}: a single test ({@link PrioritizableTest}) or
 * a group of tests that is executed together ({@link PrioritizableTestCluster}).
 * <p>
 * The methods covered by the test are represented as a {@link BitSet} whose indices are assigned by a
 * {@link MethodsToTestIndexer}. Besides this static data, an instance carries the mutable state of a prioritization
 * run: the current score, the number of methods it would additionally cover and its rank.
 */
public interface IPrioritizableTests {

	/** Returns a stable identifier (used to order tests deterministically). */
	String getIdentifier();

	/** Returns the reasons why this test was selected. */
	Set<ETestSelectionReason> getSelectionReasons();

	/** Returns whether this contains no test at all (e.g. an empty cluster). Empty entries are never selected. */
	boolean isEmpty();

	/** Returns the duration of the test in milliseconds, if known. */
	Optional<Long> getDurationInMs();

	/** Returns the duration of the test in milliseconds or the given default if the duration is unknown. */
	default long getDurationInMs(long defaultDurationInMs) {
		return getDurationInMs().orElse(defaultDurationInMs);
	}

	/** Returns the methods (to test) that are covered by this test. */
	BitSet getCoveredMethodsBits();

	/** Returns the number of methods (to test) that are covered by this test. */
	long getNumberOfCoveredMethods();

	/** Returns the current score of the test in the prioritization. */
	double getCurrentScore();

	/** Sets the current score of the test in the prioritization. */
	void setCurrentScore(double score);

	/** Returns the rank (1-based) of the test in the prioritization result or {@code null} if not yet ranked. */
	Integer getRank();

	/** Sets the rank (1-based) of the test in the prioritization result. */
	void setRank(int rank);

	/**
	 * Returns the number of covered methods that are not yet covered by the tests selected since the last reset of the
	 * coverage in the prioritization.
	 */
	int getNumberOfCurrentAdditionallyCoveredMethods();

	/** Treats all covered methods as additionally covered, i.e. no method is covered by other tests yet. */
	void resetCurrentAdditionallyCoveredMethodsCount();

	/**
	 * Updates the number of currently additionally covered methods given the methods already covered by the selected
	 * tests.
	 */
	void updateCurrentAdditionallyCoveredMethodsCount(BitSet alreadyCoveredMethods);

	/**
	 * Records the number of methods this test covers in addition to the given methods covered by all tests selected
	 * before and adds the methods covered by this test to the given set.
	 */
	void recordAdditionallyCoveredMethods(BitSet methodsCoveredInTotal);

	/**
	 * Returns the number of methods this test covered in addition to the tests selected before it, as recorded by
	 * {@link #recordAdditionallyCoveredMethods(BitSet)}.
	 */
	int getNumberOfAdditionallyCoveredMethods();
}
