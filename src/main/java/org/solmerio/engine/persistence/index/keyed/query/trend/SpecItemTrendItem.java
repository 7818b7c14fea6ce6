package org.solmerio.engine.persistence.index.keyed.query.trend;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The value of a spec item trend at one time: how many spec items matched and how many of them were referenced by
 * tests and by code.
 */
public record SpecItemTrendItem(@JsonProperty("count") int count,
		@JsonProperty("testedCount") int testedCount, @JsonProperty("implementedCount") int implementedCount) {

	/** Constructor. */
	@JsonCreator
	public SpecItemTrendItem {
		if (count < 0 || testedCount < 0 || implementedCount < 0) {
			throw new IllegalArgumentException("Counts must not be negative");
		}
	}
}
