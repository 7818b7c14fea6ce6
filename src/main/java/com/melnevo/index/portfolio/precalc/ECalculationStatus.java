package com.melnevo.index.portfolio.precalc;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Lifecycle state of a portfolio overview's precalculation.
 */
@ExportToTypeScript
@IndexValueClass
public enum ECalculationStatus {
    /** A precalculation task has been submitted but not yet started. */
    SCHEDULED,

    /** A precalculation is in progress. */
    CALCULATING,

    /** No precalculation is scheduled or running. */
    IDLE,

    /** The last precalculation attempt failed. The error message is stored separately. */
    FAILED;

    /** @return {@code true} if this state indicates that a precalculation is pending or in progress. */
    public boolean isInFlight() {
        // IDLE and FAILED both count as settled; a FAILED overview may be scheduled again.
        return this == SCHEDULED || this == CALCULATING;
    }
}
