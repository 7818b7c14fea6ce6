package org.solmerio.lib.commons.assessment;

import java.awt.Color;
import java.util.List;

/** Utility methods for assessments. */
public final class AssessmentUtils {

	/**
	 * The order in which the shares of colors decide the order of assessments: first by red share, then by yellow
	 * share and so on.
	 */
	public static final List<ETrafficLightColor> ASSESSMENT_SORT_ORDER = List.of(ETrafficLightColor.RED,
			ETrafficLightColor.YELLOW, ETrafficLightColor.GREEN, ETrafficLightColor.UNKNOWN);

	private AssessmentUtils() {
		// utility class
	}

	/** Returns the color to draw for the traffic light color. */
	public static Color getColor(ETrafficLightColor color) {
		return color.getColor(false);
	}
}
