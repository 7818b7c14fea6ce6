package org.solmerio.engine.index.repository.svn;

import com.google.common.primitives.Ints;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates more specific error messages for a SVNException based on repository url and applied
 * revision values.
 */
public class SVNRevisionRangeErrorCreator {

	/**
	 * Creates an error message for invalid path and revision range.
	 *
	 * @param startRevision the revision the log visitation was started from
	 * @param endRevision   the revision the log visitation was ended
	 * @param url           the url of the repository
	 * @return the created error message
	 */
	public static String createErrorMessage(String startRevision, String endRevision, String url) {
		return "Path '" + url + "' does not exist " + buildRevisionErrorMessage(startRevision, endRevision) + ".";

	}

	/**
	 * Builds one part of the error message depending on the start and end revision values.
	 *
	 * @param startRevision the revision the log visitation was started from
	 * @param endRevision   the revision the log visitation was ended
	 * @return the created revision part for the error message
	 */
	private static String buildRevisionErrorMessage(String startRevision, String endRevision) {
		// Null and empty revisions both count as absent.
		boolean hasStartRevision = !StringUtils.isEmpty(startRevision);
		boolean hasEndRevision = !StringUtils.isEmpty(endRevision);
		if (!hasStartRevision && !hasEndRevision) {
			return "in this repository";
		} else if (!hasStartRevision && hasEndRevision) {
			return "until " + formatRevision(endRevision);
		} else if (hasStartRevision && !hasEndRevision) {
			return "from " + formatRevision(startRevision);
		} else if (startRevision.equals(endRevision)) {
			if (isRevisionNumeric(startRevision)) {
				return "at " + formatRevision(startRevision);
			} else {
				return "on " + formatRevision(startRevision);
			}
		} else {
			// Example: "Path 'x' does not exist between revision 3 and revision 9."
			return "between " + formatRevision(startRevision) + " and " + formatRevision(endRevision);
		}
	}

	/**
	 * Builds the revision part of the error message by either converting the timestamp to string
	 * form or adding the revision number to the string.
	 *
	 * @param revision the revison number or timestamp as string
	 * @return the string representation of the revision
	 */
	private static String formatRevision(String revision) {
		if (isRevisionNumeric(revision)) {
			return "revision " + revision;
		} else {
			// A non-numeric revision is treated as a date; if it cannot be parsed, the Optional is
			// empty and get() throws.
			return DateUtils.formatTimestampToDateEEEMMMDDYYYY(
					ConnectorUtils.getTimestampForDate(revision).get());
		}
	}

	/**
	 * Checks whether the provided revision string is a number and therefore a real revision
	 * number or not.
	 *
	 * @param revision the revision number or timestamp to check
	 * @return whether the provided revision is numeric or not
	 */
	private static boolean isRevisionNumeric(String revision) {
		// Only values that fit in an int count as numeric; a larger revision number is treated as
		// a date.
		return Ints.tryParse(revision) != null;
	}

}
