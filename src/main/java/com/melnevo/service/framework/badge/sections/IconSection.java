package com.melnevo.service.framework.badge.sections;

/**
 * A section of a badge that contains an icon.
 */
public class IconSection extends SectionBase {

	/**
	 * The width of the icon.
	 */
	private static final int ICON_WIDTH = 15;

	private final EBadgeIcon icon;

	/**
	 * Every icon takes a fixed 15 of width, whatever the icon.
	 */
	public IconSection(double x, EBadgeIcon icon) {
		super(ESectionType.ICON, x, ICON_WIDTH);
		this.icon = icon;
	}

	public EBadgeIcon getIcon() {
		return icon;
	}
}
