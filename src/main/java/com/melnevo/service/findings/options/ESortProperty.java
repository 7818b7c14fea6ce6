package com.melnevo.service.findings.options;

import com.melnevo.index.tracking.ExtendedTrackedFinding;

import java.util.Comparator;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.jetbrains.annotations.VisibleForTesting;

/** Specify the properties of Melnevo findings, which can be used to order findings. */
public enum ESortProperty {

	/** Sort by the findings message. */
	MESSAGE {
		@Override
		public Comparator<ExtendedTrackedFinding> createComparator() {
			return Comparator.comparing(DetachedFinding::getMessage);
		}
	},

	/** Sort by assessment. */
	ASSESSMENT {
		@Override
		public Comparator<ExtendedTrackedFinding> createComparator() {
			// Null assessments sort before all others instead of throwing.
			return Comparator.comparing(DetachedFinding::getAssessment, nullFirstNaturalOrder());
		}
	},

	/** Sort by the location of the finding - so sort by path of the file and the offset in the file. */
	UNIFORMPATH {
		@Override
		public Comparator<ExtendedTrackedFinding> createComparator() {
			return BY_LOCATION;
		}
	},

	/** Sort by the finding type of the selected findings. */
	GROUP {
		@Override
		public Comparator<ExtendedTrackedFinding> createComparator() {
			return Comparator.<ExtendedTrackedFinding, String> comparing(DetachedFinding::getCategoryName, nullFirstNaturalOrder())
					.thenComparing(DetachedFinding::getGroupName, nullFirstNaturalOrder())
					.thenComparing((Function<ExtendedTrackedFinding, String>) IndexFinding::getTypeId);
		}
	},

	/** Sort by the commit the finding was introduced. */
	BIRTH {
		@Override
		public Comparator<ExtendedTrackedFinding> createComparator() {
			return Comparator.comparing(TrackedFinding::getBirthCommit);
		}
	},

	/** Sort by the number of associated tasks with the findings. */
	TASKS {
		@Override
		public Comparator<ExtendedTrackedFinding> createComparator() {
			return Comparator.comparingInt(ExtendedTrackedFinding::getNumberOfTasks);
		}
	},

	/**
	 * Shuffles findings in a pseudorandom order based on a freshly drawn seed. This calls
	 * {@link ExtendedTrackedFinding#getId}.
	 */
	RANDOM {
		@Override
		public Comparator<ExtendedTrackedFinding> createComparator() {
			// A new seed is drawn on every call, so each comparator gives a different order, while
			// one comparator stays consistent during a sort.
			return randomOrderComparator(ThreadLocalRandom.current().nextInt());
		}
	};

	/** Sorts the {@link #UNIFORMPATH} elements in upward direction */
	private static final Comparator<ExtendedTrackedFinding> BY_LOCATION = TrackedFinding.LocationComparator.INSTANCE::compare;

	/**
	 * Returns a comparator for ascending order; callers reverse it for descending.
	 */
	abstract public Comparator<ExtendedTrackedFinding> createComparator();

	/**
	 * Create a comparator that pushes null values to the beginning. Assumes naturalOrder to be defined for the
	 * generic.
	 */
	private static <VALUE_TYPE extends Comparable<VALUE_TYPE>> Comparator<VALUE_TYPE> nullFirstNaturalOrder() {
		return Comparator.nullsFirst(Comparator.naturalOrder());
	}

	/** Takes a seed and returns a stable order comparator based on the finding ids. */
	@VisibleForTesting
	static Comparator<ExtendedTrackedFinding> randomOrderComparator(int seed) {
		// Keys can collide, and colliding findings then compare equal, so their relative order
		// comes from the sort's stability, not from the seed.
		return Comparator.comparingInt(finding -> randomOrderKey(seed, finding.getId()));
	}

	/** Calculate a pseudorandom key for findingId based on seed. */
	private static int randomOrderKey(int seed, String findingId) {
		// XOR with the id hash makes the key depend on both seed and finding; the same seed always
		// yields the same order, so repeated sorts of one list agree.
		int key = seed ^ findingId.hashCode();
		key ^= key >>> 16;
		// The shift-multiply steps scramble the bits so ids with close hash codes do not stay
		// adjacent; int overflow in the multiplications is intended and wraps.
		key *= 0x85ebca6b;
		key ^= key >>> 13;
		key *= 0xc2b2ae35;
		key ^= key >>> 16;
		return key;
	}
}
