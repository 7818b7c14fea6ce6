/*
 * Renders short single-segment SVG badges for failed or refused requests and returns them as
 * bytes. Each public method picks a message and style and delegates to getInfoBadge.
 */
package com.melnevo.service.framework.badge.info;

import com.melnevo.service.framework.badge.BadgeBuilder;
import com.melnevo.service.framework.badge.SegmentStyle;

import org.solmerio.lib.commons.string.StringUtils;

public class InfoBadgeCreator {

	private static final int INFO_BADGE_MARGIN = 5;
	private static final int MIN_INFO_BADGE_WIDTH = 80;
	private static final int MAX_INFO_BADGE_TEXT_LENGTH = 50;

	public static byte[] createUnauthorizedBadge() {
		return StringUtils.stringToBytes(getInfoBadge("Not Authorized", SegmentStyle.ORANGE));
	}

	public static byte[] createErrorBadgeWithMessage(String message) {
		return StringUtils.stringToBytes(getInfoBadge(message, SegmentStyle.RED));
	}

	public static byte[] createInsufficientRightsBadge() {
		return StringUtils.stringToBytes(getInfoBadge("Forbidden", SegmentStyle.RED));
	}

	private static String getInfoBadge(String text, SegmentStyle style) {
		// The text section is at least 80 wide and has 5 of air on each side, so the badge is at
		// least 90 wide; e.g. a 30-pixel message still gives 5 + 80 + 5.
		String truncatedText = StringUtils.truncateWithThreeDots(text, MAX_INFO_BADGE_TEXT_LENGTH);
		return new BadgeBuilder()
				.segment().style(style)
					.air(INFO_BADGE_MARGIN)
					.text()
						.content(truncatedText)
						.minWidth(MIN_INFO_BADGE_WIDTH)
					.finishText()
					.air(INFO_BADGE_MARGIN)
				.append().toSvg();
	}
}
