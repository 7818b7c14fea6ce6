/*
 * Holds one badge segment: an ordered list of sections drawn side by side with one style and an
 * optional tooltip, sized by summing its sections' widths.
 */
package com.melnevo.service.framework.badge;

import com.melnevo.service.framework.badge.sections.SectionBase;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class Segment {

	protected List<SectionBase> sections = new ArrayList<>();

	protected @NonNull SegmentStyle style = SegmentStyle.BLACK;

	protected @Nullable String tooltip = null;

	public double getWidth() {
		return sections.stream().mapToDouble(SectionBase::getWidth).sum();
	}

	public double getStartX() {
		// Sections store absolute x positions, so the first section's start is the segment's
		// start; an empty segment throws instead.
		return sections.stream().findFirst()
				.orElseThrow(() -> new IllegalStateException("Segment must have at least one section!"))
				.getStartX();
	}

	public List<SectionBase> getSections() {
		return sections;
	}

	public SegmentStyle getStyle() {
		return style;
	}

	public @Nullable String getTooltip() {
		return tooltip;
	}
}
