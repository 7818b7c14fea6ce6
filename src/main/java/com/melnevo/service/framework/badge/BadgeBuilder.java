package com.melnevo.service.framework.badge;

import com.melnevo.core.utils.VelocityEngineUtils;
import com.melnevo.service.framework.badge.sections.EBadgeIcon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Collects segments left to right; each section's x position is fixed when it is added, so
 * segments must be built and appended in display order.
 */
public class BadgeBuilder {

	private static final String BADGE_TEMPLATE_PATH = "com/melnevo/service/framework/badge/badge-template.vm";
	private static final String TEMPLATE_FULL_WIDTH_IDENTIFIER = "fullWidth";
	private static final String TEMPLATE_SEGMENTS_IDENTIFIER = "segments";

	/**
	 * Only non-empty segments are added, by SegmentBuilder.append.
	 */
	List<Segment> segments = new ArrayList<>();

	/** Starts a new segment with the given style. */
	public SegmentBuilder.RequireStyle segment() {
		return style -> new SegmentBuilder(this, style);
	}

	private static final int DEFAULT_TEXT_SEGMENT_MARGIN = 6;

	/**
	 * Text padded by 6 on both sides, so the width is the measured text width plus 12.
	 */
	public SegmentBuilder.RequireStyle textSegment(String text) {
		return style -> new SegmentBuilder(this, style)
				.air(DEFAULT_TEXT_SEGMENT_MARGIN)
				.text(text)
				.air(DEFAULT_TEXT_SEGMENT_MARGIN)
		;
	}

	/**
	 * The margin is placed three times (before the icon, between icon and text, after the text),
	 * so the padding adds 3 * margin to the width.
	 */
	public SegmentBuilder.RequireStyle iconTextSegment(EBadgeIcon icon, String text, int margin) {
		return style -> new SegmentBuilder(this, style)
				.air(margin)
				.icon(icon)
				.air(margin)
				.text(text)
				.air(margin)
		;
	}

	/**
	 * Sum of the appended segments only; a segment still being built is not counted until append
	 * is called.
	 */
	public double getFullWidth() {
		return segments.stream().mapToDouble(Segment::getWidth).sum();
	}

	/**
	 * Renders the badge to SVG using the given nested data structure:
	 * 			<svg fullWidth=x>
	 * 			  <segment1 width=y>
	 * 			    <section1/>
	 * 			    <section2 text="foo" color="#123456"/>
	 * 			    <section3 icon="abc" color="#654321"/>
	 * 			  </segment1>
	 * 			  <segment2 width=z>
	 * 			...
	 */
	public String toSvg() {
		// render template and prettify it
		return Arrays.stream(VelocityEngineUtils.renderXmlEscapedTemplate(
						BADGE_TEMPLATE_PATH,
						Map.of(
								TEMPLATE_SEGMENTS_IDENTIFIER, segments,
								TEMPLATE_FULL_WIDTH_IDENTIFIER, getFullWidth()
						)
				).split("\n")).map(String::trim)
				.filter(line -> !line.isBlank()) // remove empty lines
				// for lines that are just text (e.g. children of <rect />), make sure they are in the same line
				.map(line -> line.startsWith("<") ? line : " " + line)
				.collect(Collectors.joining());
	}
}
