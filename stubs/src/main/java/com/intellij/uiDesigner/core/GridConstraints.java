// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.uiDesigner.core;

import java.awt.Dimension;

/** Stand-in: the constraints of a component in a {@link GridLayoutManager}. */
public class GridConstraints {

	/** Centered. */
	public static final int ANCHOR_CENTER = 0;

	/** At the top. */
	public static final int ANCHOR_NORTH = 1;

	/** At the bottom. */
	public static final int ANCHOR_SOUTH = 2;

	/** At the right. */
	public static final int ANCHOR_EAST = 4;

	/** At the left. */
	public static final int ANCHOR_WEST = 8;

	/** At the top left. */
	public static final int ANCHOR_NORTHWEST = ANCHOR_NORTH | ANCHOR_WEST;

	/** At the bottom right. */
	public static final int ANCHOR_SOUTHEAST = ANCHOR_SOUTH | ANCHOR_EAST;

	/** Not stretched. */
	public static final int FILL_NONE = 0;

	/** Stretched horizontally. */
	public static final int FILL_HORIZONTAL = 1;

	/** Stretched vertically. */
	public static final int FILL_VERTICAL = 2;

	/** The component keeps its size. */
	public static final int SIZEPOLICY_FIXED = 0;

	/** The component may shrink. */
	public static final int SIZEPOLICY_CAN_SHRINK = 1;

	/** The component may grow. */
	public static final int SIZEPOLICY_CAN_GROW = 2;

	/** The component wants to grow. */
	public static final int SIZEPOLICY_WANT_GROW = 4;

	final int row;
	final int column;
	final int rowSpan;
	final int colSpan;
	final int anchor;
	final int fill;
	final int hSizePolicy;
	final int vSizePolicy;
	final Dimension preferredSize;

	/** Constructor. */
	public GridConstraints(int row, int column, int rowSpan, int colSpan, int anchor, int fill, int hSizePolicy,
			int vSizePolicy, Dimension minimumSize, Dimension preferredSize, Dimension maximumSize) {
		this.row = row;
		this.column = column;
		this.rowSpan = rowSpan;
		this.colSpan = colSpan;
		this.anchor = anchor;
		this.fill = fill;
		this.hSizePolicy = hSizePolicy;
		this.vSizePolicy = vSizePolicy;
		this.preferredSize = preferredSize;
	}
}
