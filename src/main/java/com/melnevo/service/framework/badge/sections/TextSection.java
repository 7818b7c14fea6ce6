/*
 * Describes a text section of a badge, plus a builder that measures the text, clamps its width and
 * places the section after its segment's existing content. The anchor decides which x the text is
 * drawn at and is exposed lowercased, the form SVG's text-anchor attribute uses.
 */
package com.melnevo.service.framework.badge.sections;

import com.melnevo.service.framework.badge.SegmentBuilder;
import com.melnevo.service.framework.badge.SvgUtils;

public class TextSection extends SectionBase {

	/**
	 * The text to display in this section.
	 */
	private final String text;

	/**
	 * The anchor of the text, i.e. with respect to which point of the section it is rendered.
	 */
	private final ETextAnchor anchor;


	private TextSection(double x, double width, ETextAnchor anchor, String text) {
		super(ESectionType.TEXT, x, width);
		this.text = text;
		this.anchor = anchor;
	}

	public String getText() {
		return text;
	}

	public String getTextAnchor() {
		return anchor.name().toLowerCase();
	}

	public double getX() {
		// Follows the anchor: a MIDDLE-anchored section starting at 6 with width 40 draws at x 26.
		return switch (anchor) {
			case START -> getStartX();
			case MIDDLE -> getMiddleX();
			case END -> getEndX();
		};
	}

	public enum ETextAnchor {
		START,
		MIDDLE,
		END,
	}

	public static class Builder {

		private final SegmentBuilder segmentBuilder;
		private final String text;
		private double minWidth = 0;
		private double maxWidth = Double.POSITIVE_INFINITY;
		private ETextAnchor anchor = ETextAnchor.MIDDLE;

		public Builder(SegmentBuilder segmentBuilder, String text) {
			this.segmentBuilder = segmentBuilder;
			this.text = text;
		}

		public Builder minWidth(double minWidth) {
			this.minWidth = minWidth;
			return this;
		}

		public Builder maxWidth(double maxWidth) {
			this.maxWidth = maxWidth;
			return this;
		}

		public Builder anchor(ETextAnchor anchor) {
			this.anchor = anchor;
			return this;
		}

		public SegmentBuilder finishText() {
			double textWidth = SvgUtils.computeTextWidth(text);
			// Clamps the measured width into [minWidth, maxWidth], with minWidth winning if the
			// bounds cross; e.g. text 30 wide with minWidth 80 gives 80, and text 200 wide with
			// maxWidth 120 gives 120.
			double width = Math.max(minWidth, Math.min(textWidth, maxWidth));
			TextSection section = new TextSection(segmentBuilder.getNextSectionStartX(), width, anchor, text);
			return segmentBuilder.addSection(section);
		}

		@FunctionalInterface
		public interface RequireText {
			Builder content(String content);
		}
	}
}
