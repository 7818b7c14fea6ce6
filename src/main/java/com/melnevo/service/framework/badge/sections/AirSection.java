/*
 * Empty horizontal spacing of a given width inside a segment.
 */
package com.melnevo.service.framework.badge.sections;

public class AirSection extends SectionBase {
	public AirSection(double x, double width) {
		super(ESectionType.AIR, x, width);
	}
}
