package com.melnevo.service.testimpact.prioritization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Base class of {@link IPrioritizableTests} holding the covered methods, the duration and the state of a
 * prioritization run.
 */
public abstract class PrioritizableTestBase implements IPrioritizableTests, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The duration of the test in milliseconds or {@code null} if unknown. */
	@JsonProperty
	protected @Nullable Long durationInMs = null;

	/** The current score of the test in the prioritization. */
	@JsonProperty
	private double currentScore;

	/** The rank of the test in the prioritization result. */
	@JsonProperty
	private @Nullable Integer rank;

	/**
	 * The number of methods covered in addition to the tests selected before (see
	 * {@link #recordAdditionallyCoveredMethods(BitSet)}).
	 */
	@JsonProperty("additionallyCoveredMethodCount")
	private int numberOfAdditionallyCoveredMethods = 0;

	/** The covered methods (to test), indexed by a {@link MethodsToTestIndexer}. */
	@JsonIgnore
	private BitSet coveredMethodsBits = new BitSet();

	/** The number of covered methods not yet covered by the tests selected since the last coverage reset. */
	@JsonIgnore
	private int numberOfCurrentAdditionallyCoveredMethods = 0;

	/** Sets the covered methods. */
	protected void initCoveredMethodsBits(BitSet coveredMethodsBits) {
		this.coveredMethodsBits = (BitSet) coveredMethodsBits.clone();
		resetCurrentAdditionallyCoveredMethodsCount();
	}

	@Override
	public BitSet getCoveredMethodsBits() {
		return coveredMethodsBits;
	}

	/** Returns the number of covered methods (to test). */
	@JsonIgnore
	public int getCoveredMethodsCount() {
		return coveredMethodsBits.cardinality();
	}

	@Override
	@JsonIgnore
	public Optional<Long> getDurationInMs() {
		return Optional.ofNullable(durationInMs);
	}

	/** Returns whether the duration of the test is known. */
	@JsonIgnore
	public boolean isDurationSet() {
		return getDurationInMs().isPresent();
	}

	/** Sets the duration of the test in milliseconds. */
	public void setDurationInMs(long durationInMs) {
		this.durationInMs = durationInMs;
	}

	@Override
	public double getCurrentScore() {
		return currentScore;
	}

	@Override
	public void setCurrentScore(double currentScore) {
		this.currentScore = currentScore;
	}

	@Override
	public @Nullable Integer getRank() {
		return rank;
	}

	@Override
	public void setRank(int rank) {
		this.rank = rank;
	}

	@Override
	public int getNumberOfCurrentAdditionallyCoveredMethods() {
		return numberOfCurrentAdditionallyCoveredMethods;
	}

	@Override
	public void resetCurrentAdditionallyCoveredMethodsCount() {
		numberOfCurrentAdditionallyCoveredMethods = coveredMethodsBits.cardinality();
	}

	@Override
	public void updateCurrentAdditionallyCoveredMethodsCount(BitSet alreadyCoveredMethods) {
		numberOfCurrentAdditionallyCoveredMethods = countNotContained(coveredMethodsBits, alreadyCoveredMethods);
	}

	@Override
	public void recordAdditionallyCoveredMethods(BitSet methodsCoveredInTotal) {
		numberOfAdditionallyCoveredMethods = countNotContained(coveredMethodsBits, methodsCoveredInTotal);
		methodsCoveredInTotal.or(coveredMethodsBits);
	}

	@Override
	public int getNumberOfAdditionallyCoveredMethods() {
		return numberOfAdditionallyCoveredMethods;
	}

	/** Returns the number of bits set in the given bits but not in the given other bits. */
	private static int countNotContained(BitSet bits, BitSet otherBits) {
		BitSet difference = (BitSet) bits.clone();
		difference.andNot(otherBits);
		return difference.cardinality();
	}
}
