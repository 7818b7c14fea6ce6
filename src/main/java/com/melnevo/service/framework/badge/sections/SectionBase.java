/*
 * Common geometry for badge sections: an absolute start x and a width fixed at construction, from
 * which the middle and end x are derived.
 */
package com.melnevo.service.framework.badge.sections;

public abstract class SectionBase {
	private final ESectionType type;

	private final double startX;
	private final double width;

	protected SectionBase(ESectionType type, double startX, double width) {
		this.type = type;
		this.startX = startX;
		this.width = width;
	}

	public ESectionType getType() {
		return type;
	}

	public double getStartX() {
		return startX;
	}

	/**
	 * E.g. start 10 and width 30 give middle 25 and end 40.
	 */
	public double getMiddleX() {
		return startX + width / 2;
	}

	public double getEndX() {
		return startX + width;
	}

	/** Returns the total width of the section in pixels. */
	public double getWidth() {
		return width;
	}
}
