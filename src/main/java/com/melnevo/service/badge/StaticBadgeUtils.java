package com.melnevo.service.badge;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.service.framework.badge.BadgeBuilder;
import com.melnevo.service.framework.badge.SegmentStyle;
import com.melnevo.service.framework.badge.sections.EBadgeIcon;

/** Utility methods shared by the static badges (the badges of merge requests, whose values are given in the URL). */
public final class StaticBadgeUtils {

	/** The margin around the icon and text of the build jobs segment. */
	private static final int BUILD_JOBS_SEGMENT_MARGIN = 4;

	private StaticBadgeUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Appends a warning segment that the build jobs of the merge request are not complete (so the values shown may
	 * still change), with the given text as tooltip. Nothing is appended if the text is empty.
	 */
	public static void appendBuildJobsSegment(BadgeBuilder badgeBuilder, String incompleteBuildText) {
		if (StringUtils.isEmpty(incompleteBuildText)) {
			return;
		}
		badgeBuilder.iconTextSegment(EBadgeIcon.HOURGLASS, "incomplete", BUILD_JOBS_SEGMENT_MARGIN)
				.style(SegmentStyle.YELLOW).tooltip(incompleteBuildText).append();
	}
}
