/*
 * Builds a segment fluently by adding sections, each placed at the x where the previous one ends,
 * then registers it with its owning badge builder. Positions count the segments already appended
 * to the badge, so segments must be built and appended one at a time, in drawing order.
 */
package com.melnevo.service.framework.badge;

import com.melnevo.service.framework.badge.sections.AirSection;
import com.melnevo.service.framework.badge.sections.EBadgeIcon;
import com.melnevo.service.framework.badge.sections.IconSection;
import com.melnevo.service.framework.badge.sections.SectionBase;
import com.melnevo.service.framework.badge.sections.TextSection;

import org.jspecify.annotations.Nullable;

public class SegmentBuilder extends Segment {

	private final BadgeBuilder badgeBuilder;

	public SegmentBuilder(BadgeBuilder badgeBuilder, SegmentStyle style) {
		this.badgeBuilder = badgeBuilder;
		this.style = style;
	}

	/**
	 * Example: with appended segments totalling 40 and this segment holding 6 of air, the next
	 * section starts at x = 46.
	 */
	public double getNextSectionStartX() {
		return badgeBuilder.getFullWidth() + getWidth();
	}

	public SegmentBuilder tooltip(@Nullable String tooltip) {
		this.tooltip = tooltip;
		return this;
	}

	public SegmentBuilder air(double airWidth) {
		if (airWidth < 0 || Double.isNaN(airWidth)) {
			throw new IllegalArgumentException("Air width must be a non-negative number.");
		}
		sections.add(new AirSection(getNextSectionStartX(), airWidth));
		return this;
	}

	public SegmentBuilder text(String text) {
		return text().content(text).finishText();
	}


	public TextSection.Builder.RequireText text() {
		return text -> new TextSection.Builder(this, text);
	}

	public SegmentBuilder icon(EBadgeIcon icon) {
		sections.add(new IconSection(getNextSectionStartX(), icon));
		return this;
	}

	/**
	 * The section's start x is used as given; the text builder computes it from
	 * getNextSectionStartX before calling this.
	 */
	public SegmentBuilder addSection(SectionBase section) {
		sections.add(section);
		return this;
	}

	public BadgeBuilder append() {
		if (!sections.isEmpty()) { // don't add empty segments
			badgeBuilder.segments.add(this);
		}
		return badgeBuilder;
	}

	/** Builder that requires the style to be set. */
	@FunctionalInterface
	public interface RequireStyle {
		SegmentBuilder style(SegmentStyle style);
	}
}
