// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** Stand-in: the platform's icons, drawn as simple shapes. */
public class AllIcons {

	/** Icons of actions. */
	public static final class Actions {

		/** A lightning bolt, marking errors. */
		public static final Icon Lightning = new Icon() {
			@Override
			public void paintIcon(Component component, Graphics graphics, int x, int y) {
				graphics.setColor(Color.ORANGE);
				graphics.fillPolygon(new int[] { x + 9, x + 3, x + 8, x + 6, x + 13, x + 8 },
						new int[] { y + 1, y + 9, y + 9, y + 15, y + 6, y + 6 }, 6);
			}

			@Override
			public int getIconWidth() {
				return 16;
			}

			@Override
			public int getIconHeight() {
				return 16;
			}
		};
	}
}
