// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.uiDesigner.core;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;

/** Stand-in: the GUI designer's grid layout, laid out by a {@link GridBagLayout}. */
public class GridLayoutManager extends GridBagLayout {

	private static final long serialVersionUID = 1L;

	private final Insets margins;
	private final int horizontalGap;
	private final int verticalGap;

	/** Constructor; negative gaps mean no gap. */
	public GridLayoutManager(int rowCount, int columnCount, Insets margins, int horizontalGap, int verticalGap,
			boolean sameSizeHorizontally, boolean sameSizeVertically) {
		// Row and column counts and the same-size flags are ignored in this stub, while the
		// IntelliJ layout uses them to size its grid and equalize cells.
		this.margins = margins;
		this.horizontalGap = Math.max(horizontalGap, 0);
		this.verticalGap = Math.max(verticalGap, 0);
	}

	@Override
	public void addLayoutComponent(Component component, Object constraints) {
		GridConstraints grid = (GridConstraints) constraints;
		GridBagConstraints bag = new GridBagConstraints();
		bag.gridx = grid.column;
		bag.gridy = grid.row;
		bag.gridwidth = grid.colSpan;
		bag.gridheight = grid.rowSpan;
		bag.weightx = (grid.hSizePolicy & GridConstraints.SIZEPOLICY_WANT_GROW) != 0 ? 1 : 0;
		bag.weighty = (grid.vSizePolicy & GridConstraints.SIZEPOLICY_WANT_GROW) != 0 ? 1 : 0;
		bag.fill = switch (grid.fill) {
		case GridConstraints.FILL_HORIZONTAL -> GridBagConstraints.HORIZONTAL;
		case GridConstraints.FILL_VERTICAL -> GridBagConstraints.VERTICAL;
		case GridConstraints.FILL_NONE -> GridBagConstraints.NONE;
		default -> GridBagConstraints.BOTH;
		};
		// Other anchors, such as ANCHOR_NORTH alone, become CENTER in this stub, unlike the
		// IntelliJ layout, which honors each anchor.
		bag.anchor = switch (grid.anchor) {
		case GridConstraints.ANCHOR_EAST -> GridBagConstraints.EAST;
		case GridConstraints.ANCHOR_WEST -> GridBagConstraints.WEST;
		case GridConstraints.ANCHOR_NORTHWEST -> GridBagConstraints.NORTHWEST;
		case GridConstraints.ANCHOR_SOUTHEAST -> GridBagConstraints.SOUTHEAST;
		default -> GridBagConstraints.CENTER;
		};
		bag.insets = new Insets(grid.row == 0 ? margins.top : verticalGap / 2,
				grid.column == 0 ? margins.left : horizontalGap / 2, verticalGap / 2, horizontalGap / 2);
		if (grid.preferredSize != null && component instanceof JComponent jComponent) {
			jComponent.setPreferredSize(new java.awt.Dimension(
					grid.preferredSize.width > 0 ? grid.preferredSize.width : component.getPreferredSize().width,
					grid.preferredSize.height > 0 ? grid.preferredSize.height : component.getPreferredSize().height));
		}
		super.addLayoutComponent(component, bag);
	}
}
