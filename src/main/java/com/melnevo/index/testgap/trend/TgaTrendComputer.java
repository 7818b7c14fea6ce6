package com.melnevo.index.testgap.trend;

import com.melnevo.index.testgap.ETestGapState;

import java.util.Map;

/** Computes the trend of test gap states over time; the trend consists of {@link TgaTrendEntry}s. */
public final class TgaTrendComputer {

	private TgaTrendComputer() {
		// holds the trend entry type
	}

	/** The number of methods per test gap state at a point in time. */
	public record TgaTrendEntry(long timestamp, Map<ETestGapState, Integer> counts) {
	}
}
