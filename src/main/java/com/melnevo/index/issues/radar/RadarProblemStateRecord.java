package com.melnevo.index.issues.radar;

import java.util.Date;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * The state of a Radar problem right after one of its recorded changes.
 *
 * @param changeDate  when the change happened
 * @param assignee    the assignee's email, empty if unassigned
 * @param description the description at that time
 * @param state       the problem state
 * @param component   the component string
 * @param keywords    the comma-separated keyword names
 */
public record RadarProblemStateRecord(Date changeDate, String assignee, String description, String state,
		String component, String keywords) {

	/**
	 * Whether this record differs from the given step in any value but the date. Everything differs from a missing
	 * step.
	 */
	public boolean hasChanged(@Nullable RadarHistorySimulationStep previous) {
		return previous == null || !assignee.equals(previous.assignee()) || !description.equals(previous.description())
				|| !Objects.equals(state, previous.state()) || !component.equals(previous.component())
				|| !keywords.equals(previous.keywords());
	}

	/** Converts this record into a history step. */
	public RadarHistorySimulationStep toHistorySimulationStep() {
		return new RadarHistorySimulationStep(changeDate, assignee, description, state, component, keywords);
	}

	/** Returns this record with another date and other keywords. */
	public RadarProblemStateRecord with(Date date, String keywords) {
		return new RadarProblemStateRecord(date, assignee, description, state, component, keywords);
	}
}
