package com.melnevo.index.issues.radar.model;

import java.util.Date;

/**
 * An entry of a Radar problem that records a change at a point in time; change records are ordered by their date.
 */
public interface RadarChangeRecord extends Comparable<RadarChangeRecord> {

	/** Returns when the change happened. */
	Date changeDate();
}
