package org.solmerio.engine.persistence.index.keyed.query.trend;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;

/** Computes the value of a trend at one point in time from the objects matching the query then. */
public interface ITrendCollector<T> {

	/** Returns the columns the collector reads in addition to those of the query. */
	default List<String> getRequiredColumns() {
		return List.of();
	}

	/**
	 * Returns the trend value at the timestamp.
	 *
	 * @param matchingObjects
	 *            the histories of the objects matching the query at the timestamp
	 * @param columnIndexes
	 *            the indexes of the columns (including the required ones) in the histories, by column name
	 */
	T collect(long timestamp, List<TimedShallowObjectState> matchingObjects, Map<String, Integer> columnIndexes);
}
