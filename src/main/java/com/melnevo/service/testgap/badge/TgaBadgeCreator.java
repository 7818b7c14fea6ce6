/*
 * Renders test gap counts and a ratio as an SVG badge returned as bytes. When the format is
 * "assessment", the badge shows a title with the number of gaps and the ratio, followed by
 * coloured segments whose widths are proportional to tested, changed and added counts. Any other
 * format, including null, shows an optional "Test Gap" title and a grey percentage segment whose
 * tooltip lists the three counts. Compact mode drops the build-jobs segment and the long title
 * text. All inputs are fixed in the constructor, so createBadge can be called repeatedly.
 */
package com.melnevo.service.testgap.badge;

import com.melnevo.service.badge.StaticBadgeUtils;
import com.melnevo.service.framework.badge.BadgeBuilder;
import com.melnevo.service.framework.badge.SegmentStyle;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.string.StringUtils;

/** Creates a TGA badge. */
public class TgaBadgeCreator {

	private final double ratio;
	private final int testedChurn;
	private final int untestedChange;
	private final int untestedAddition;
	private final String format;
	/**
	 * Used as the tooltip of the title segment in both formats.
	 */
	private final String request;
	/**
	 * Passed to the build-jobs segment, which appears only in the non-compact assessment format.
	 */
	private final String incompleteBuildText;

	/**
	 * For callers without build information; the build-jobs segment then gets an empty text.
	 */
	public TgaBadgeCreator(double ratio, int testedChurn, int untestedChange, int untestedAddition, String format,
						   String request) {
		this.ratio = ratio;
		this.testedChurn = testedChurn;
		this.untestedChange = untestedChange;
		this.untestedAddition = untestedAddition;
		this.format = format;
		this.request = request;
		incompleteBuildText = "";
	}

	public TgaBadgeCreator(double ratio, int testedChurn, int untestedChange, int untestedAddition, String format,
						   String request, String incompleteBuildText) {
		this.ratio = ratio;
		this.testedChurn = testedChurn;
		this.untestedChange = untestedChange;
		this.untestedAddition = untestedAddition;
		this.format = format;
		this.request = request;
		this.incompleteBuildText = incompleteBuildText;
	}

	/** Creates the SVG badge */
	public byte[] createBadge(boolean compact) {

		// Only the percentage format uses this tooltip; each of the three lines ends with a line
		// separator.
		String tooltip = "-tested changes: " + testedChurn + StringUtils.LINE_SEPARATOR + "-untested changes: "
				+ untestedChange + StringUtils.LINE_SEPARATOR + "-untested additions: " + untestedAddition
				+ StringUtils.LINE_SEPARATOR;

		BadgeBuilder badgeBuilder = new BadgeBuilder();

		// Comparing with the literal first makes a null format fall through to the percentage
		// badge instead of failing.
		if ("assessment".equals(format)) {
			if (!compact) {
				StaticBadgeUtils.appendBuildJobsSegment(badgeBuilder, incompleteBuildText);
			}

			badgeBuilder.textSegment(createAssessmentTitle(compact)).style(SegmentStyle.TITLE).tooltip(request)
					.append();

			appendAssessmentSegments(badgeBuilder);
		} else {
			if (!compact) {
				badgeBuilder.textSegment("Test Gap").style(SegmentStyle.TITLE).tooltip(request).append();
			}

			badgeBuilder.textSegment(StringUtils.formatAsPercentage(ratio)).style(SegmentStyle.GRAY).tooltip(tooltip)
					.append();
		}

		return StringUtils.stringToBytes(badgeBuilder.toSvg());
	}

	private String createAssessmentTitle(boolean compact) {
		// Only untested additions and untested changes count as gaps; tested churn does not. For
		// example, 2 additions and 3 changes give 5, and compact mode prints just that number
		// before the bracketed ratio.
		int testGaps = untestedAddition + untestedChange;
		String formattedRatio = " (" + StringUtils.formatAsPercentage(ratio) + ")";

		if (compact) {
			return testGaps + formattedRatio;
		}

		return testGaps + " " + StringUtils.pluralize("Test Gap", testGaps) + formattedRatio;
	}

	private void appendAssessmentSegments(BadgeBuilder badgeBuilder) {
		CounterSet<ETrafficLightColor> colorCounter = new CounterSet<>();
		colorCounter.inc(ETrafficLightColor.GREEN, testedChurn);
		colorCounter.inc(ETrafficLightColor.YELLOW, untestedChange);
		colorCounter.inc(ETrafficLightColor.RED, untestedAddition);

		// A total of zero would make every width in appendColoredBadgeSegment a division by zero,
		// so a single black text segment is shown instead.
		if (colorCounter.getTotal() == 0) {
			badgeBuilder.textSegment("No changes relevant for TGA").style(SegmentStyle.BLACK).append();
			return;
		}

		appendColoredBadgeSegment(badgeBuilder, ETrafficLightColor.GREEN, "tested changes: ", colorCounter);
		appendColoredBadgeSegment(badgeBuilder, ETrafficLightColor.YELLOW, "untested changes: ", colorCounter);
		appendColoredBadgeSegment(badgeBuilder, ETrafficLightColor.RED, "untested additions: ", colorCounter);
	}

	private static void appendColoredBadgeSegment(BadgeBuilder badgeBuilder, ETrafficLightColor color, String textPrefix, CounterSet<ETrafficLightColor> colorCounter) {
		int colorCount = colorCounter.getValue(color);
		// Widths are percentages of the total. For example, 1 tested, 1 changed and 2 added give
		// widths of 25, 25 and 50.
		double airWidth = 100d * colorCount / colorCounter.getTotal();
		// Colours with a count of zero get no segment, so the segments shown always fill 100.
		if (airWidth > 0) {
			badgeBuilder.segment().style(SegmentStyle.of(color.getHexValue())).air(airWidth)
					.tooltip(textPrefix + colorCount)
					.append();
		}
	}
}
