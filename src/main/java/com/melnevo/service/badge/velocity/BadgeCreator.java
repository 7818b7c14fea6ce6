package com.melnevo.service.badge.velocity;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.service.framework.badge.BadgeBuilder;
import com.melnevo.service.framework.badge.SegmentStyle;

/** Creates the SVG of a segmented badge described by {@link BadgeData}. */
public final class BadgeCreator {

	private BadgeCreator() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the SVG of the badge: the title segment (if there is a title) followed by the value segments. */
	public static String createBadge(BadgeData badgeData) {
		BadgeBuilder badgeBuilder = new BadgeBuilder();
		if (!StringUtils.isEmpty(badgeData.getTitle())) {
			badgeBuilder.textSegment(badgeData.getTitle()).style(SegmentStyle.TITLE)
					.tooltip(badgeData.getTitleTooltip()).append();
		}
		for (BadgeData.Segment segment : badgeData.getSegments()) {
			badgeBuilder.textSegment(segment.text()).style(SegmentStyle.of(segment.hexColor())).append();
		}
		return badgeBuilder.toSvg();
	}
}
