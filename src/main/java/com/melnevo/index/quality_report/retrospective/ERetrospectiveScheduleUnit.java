package com.melnevo.index.quality_report.retrospective;

import java.time.temporal.ChronoUnit;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** The unit of the interval in which a {@link RecurringRetrospective} is generated. */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ERetrospectiveScheduleUnit {

	/** Days. */
	DAY(ChronoUnit.DAYS),

	/** Weeks. */
	WEEK(ChronoUnit.WEEKS),

	/** Calendar months. */
	MONTH(ChronoUnit.MONTHS),

	/** Calendar years. */
	YEAR(ChronoUnit.YEARS);

	private final ChronoUnit chronoUnit;

	ERetrospectiveScheduleUnit(ChronoUnit chronoUnit) {
		this.chronoUnit = chronoUnit;
	}

	/** Returns the {@link ChronoUnit} used to add or count intervals of this unit. */
	public ChronoUnit toChronoUnit() {
		return chronoUnit;
	}
}
