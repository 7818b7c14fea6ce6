package com.melnevo.service.requirements_tracing;

import com.melnevo.service.framework.badge.BadgeBuilder;
import com.melnevo.service.framework.badge.SegmentStyle;

/**
 * Creates the static badge showing the number of specification items affected by a change.
 */
public class SpecItemsBadgeCreator {

	private final int affectedSpecItems;

	/** Constructor. */
	public SpecItemsBadgeCreator(int affectedSpecItems) {
		this.affectedSpecItems = affectedSpecItems;
	}

	/** Creates the SVG badge: a title segment and the number of affected spec items (blue if any, else gray). */
	public String createBadge() {
		BadgeBuilder badgeBuilder = new BadgeBuilder();
		badgeBuilder.textSegment("Spec Items").style(SegmentStyle.TITLE).append();
		SegmentStyle style = affectedSpecItems > 0 ? SegmentStyle.BLUE : SegmentStyle.GRAY;
		badgeBuilder.textSegment(affectedSpecItems + " affected").style(style).append();
		return badgeBuilder.toSvg();
	}
}
