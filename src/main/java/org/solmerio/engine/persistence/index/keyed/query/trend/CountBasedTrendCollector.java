/*
 * Yields the number of objects matching at each timestamp as a double. It ignores the timestamp
 * and column indexes, so it keeps the default of no extra required columns.
 */
package org.solmerio.engine.persistence.index.keyed.query.trend;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;

/** A trend of the number of matching objects. */
public class CountBasedTrendCollector implements ITrendCollector<Double> {

	@Override
	public Double collect(long timestamp, List<TimedShallowObjectState> matchingObjects,
			Map<String, Integer> columnIndexes) {
		return (double) matchingObjects.size();
	}
}
