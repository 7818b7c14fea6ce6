package com.melnevo.index.issues.radar;

import java.util.Date;

/**
 * The simulated state of a Radar problem at one point of its history.
 *
 * @param modificationDate when the problem reached this state
 * @param assignee         the assignee's email, empty if unassigned
 * @param description      the description at that time
 * @param state            the problem state, e.g. "Analyze" or "Closed"
 * @param component        the component string ({@code name | version})
 * @param keywords         the comma-separated keyword names
 */
public record RadarHistorySimulationStep(Date modificationDate, String assignee, String description, String state,
		String component, String keywords) {

	/** Returns this step with another modification date. */
	public RadarHistorySimulationStep withDate(Date date) {
		return new RadarHistorySimulationStep(date, assignee, description, state, component, keywords);
	}
}
