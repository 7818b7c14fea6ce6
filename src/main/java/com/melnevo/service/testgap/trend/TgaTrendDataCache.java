package com.melnevo.service.testgap.trend;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** In-memory representation of TGA trend data. */
public class TgaTrendDataCache {

	/** States of code whose coverage is not overridden by newly covered methods. */
	private static final EnumSet<ETestGapState> UNCHANGED_AND_TESTED_STATES = EnumSet
			.of(ETestGapState.UNCHANGED, ETestGapState.TESTED_CHURN, ETestGapState.EXECUTED);

	/** Nested map from uniform paths to regions to assessed states. */
	private final TwoDimHashMap<String, OffsetBasedRegion, ETestGapState> cachedMethodStates = new TwoDimHashMap<>();

	/** Number of code elements in each state. */
	private final CounterSet<ETestGapState> stateCounter = new CounterSet<>();

	/**
	 * Invalidates the cache for the given paths. Note that this removes all previously known elements in those files
	 * from the cache and subtracts their previous states from the counter.
	 */
	public void invalidateFiles(Collection<String> uniformPaths) {
		for (String uniformPath : uniformPaths) {
			// Old states must be subtracted before removal, otherwise the counter keeps counts for
			// elements no longer cached. Unknown paths return null and are skipped.
			Collection<ETestGapState> states = cachedMethodStates.getValuesByFirstKey(uniformPath);
			if (states != null) {
				stateCounter.incAll(states, -1);
			}
		}
		// Removal happens after all counts are adjusted; removing a path first would make its
		// states unreachable for subtraction.
		uniformPaths.forEach(cachedMethodStates::remove);
	}

	/** Sets/overrides data from the newly assessed state in the cache and the counter. */
	public void addData(AssessedTgaData data) {
		for (AssessedTgaData.AssessedMethodData method : data.getMethods()) {
			ETestGapState oldState = cachedMethodStates
					.getValue(method.getLocation().getUniformPath().toString(), method.getLocation().getRegion());
			ETestGapState newState = method.getTestGapState();

			// Replacing an entry must decrement its old state so each element is counted exactly
			// once.
			if (oldState != null) {
				// We generally override existing entries, so we need to remove the old state
				// so that it no longer counts.
				stateCounter.inc(oldState, -1);
			}
			stateCounter.inc(newState);
			cachedMethodStates
					.putValue(method.getLocation().getUniformPath().toString(), method.getLocation().getRegion(),
							newState);
		}
	}

	/** Counts the states of code elements in the cache. */
	public CounterSet<ETestGapState> countStates() {
		// Returns the live counter, not a copy, so later cache updates change what callers see.
		return stateCounter;
	}
	/**
	 * Returns a set of uniform paths that are present in the cache.
	 */
	public Set<String> getKnownUniformPaths() {
		return cachedMethodStates.getFirstKeys();
	}

	/**
	 * Updates the cached information about known methods to the new covered state.
	 */
	public void methodsHaveBeenCovered(Collection<MethodLocation> newlyCoveredMethods,
			ETestGapState coveredState) {
		for (MethodLocation method : newlyCoveredMethods) {
			ETestGapState oldState = cachedMethodStates.getValue(method.getUniformPath().toString(), method.getRegion());

			// EnumSet.contains on null returns false, so unknown methods fall through and are
			// added with the covered state.
			if (UNCHANGED_AND_TESTED_STATES.contains(oldState)) {
				// Methods in these states keep their current state
				continue;
			}

			// A null old state means the method was not cached; it is then added and counted for
			// the first time.
			if (oldState != null) {
				stateCounter.inc(oldState, -1);
			}
			// Counter and map are updated together so the counter always equals the number of
			// cached entries per state.
			cachedMethodStates.putValue(method.getUniformPath().toString(), method.getRegion(), coveredState);
			stateCounter.inc(coveredState);
		}
	}

}
