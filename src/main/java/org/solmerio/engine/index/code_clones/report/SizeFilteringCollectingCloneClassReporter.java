package org.solmerio.engine.index.code_clones.report;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This reporter ignores clone classes that have a higher frequency than a
 * certain threshold and logs a warning.
 *
 */
public class SizeFilteringCollectingCloneClassReporter extends CollectingCloneClassReporter {

	/**
	 * The limit which clones whose frequency is above this threshold will be
	 * ignored.
	 */
	private final int cloneClassSizeLimit;

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**  Indicates whether a warnings were already issued. */
	private boolean loggedWarning = false;

	public SizeFilteringCollectingCloneClassReporter(int cloneClassSizeLimit) {
		this.cloneClassSizeLimit = cloneClassSizeLimit;
	}

	/** {@inheritDoc} */
	@Override
	public boolean shouldReport(int normalizedLength, int numberOfClones) {
		// Only the number of clones is checked; a class of exactly the limit is still reported,
		// e.g. limit 50 keeps 50 and drops 51.
		if(numberOfClones > cloneClassSizeLimit){
			// The flag makes the warning appear once per reporter instance, however many classes
			// are dropped.
			if (!loggedWarning) {
				loggedWarning = true;
				LOGGER.warn("Ignored very frequent clone with " + numberOfClones + " instances,"
						+ " exceeding the current limit of " + cloneClassSizeLimit + " configured in the analysis profile."
						+ " This is only logged for the first clone exceeding the limit.");
			}
			return false;
		}
		return true;
	}
}
