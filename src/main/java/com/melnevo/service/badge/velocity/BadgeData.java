package com.melnevo.service.badge.velocity;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** The content of a segmented badge: a title (with an optional tooltip) and colored value segments. */
public class BadgeData {

	private String title = "";

	private @Nullable String titleTooltip;

	private final List<Segment> segments = new ArrayList<>();

	/** Sets the title and its tooltip. */
	public void appendTitle(String title, @Nullable String tooltip) {
		this.title = title;
		this.titleTooltip = tooltip;
	}

	/** Appends a value segment with the given background color (hex). */
	public void appendSegment(String text, String hexColor) {
		segments.add(new Segment(text, hexColor));
	}

	/** @see #title */
	public String getTitle() {
		return title;
	}

	/** @see #titleTooltip */
	public @Nullable String getTitleTooltip() {
		return titleTooltip;
	}

	/** @see #segments */
	public List<Segment> getSegments() {
		return segments;
	}

	/** A value segment of the badge. */
	public record Segment(String text, String hexColor) {
	}
}
