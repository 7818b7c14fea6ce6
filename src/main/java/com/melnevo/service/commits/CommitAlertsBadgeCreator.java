package com.melnevo.service.commits;

import com.melnevo.service.framework.badge.BadgeBuilder;
import com.melnevo.service.framework.badge.SegmentStyle;

/** Creates the badge of the number of commit alerts (e.g. of a merge request). */
public class CommitAlertsBadgeCreator {

	private final int commitAlerts;

	/** Constructor. */
	public CommitAlertsBadgeCreator(int commitAlerts) {
		this.commitAlerts = commitAlerts;
	}

	/** Returns the SVG of the badge: a title and the number of alerts, red if there are any. */
	public String createBadge() {
		SegmentStyle valueStyle = SegmentStyle.GREEN;
		if (commitAlerts > 0) {
			valueStyle = SegmentStyle.RED;
		}
		return new BadgeBuilder().textSegment("Commit Alerts").style(SegmentStyle.TITLE).append()
				.textSegment(String.valueOf(commitAlerts)).style(valueStyle).append().toSvg();
	}
}
