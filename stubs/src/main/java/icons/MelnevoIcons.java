// Stand-in for the IDE host's API (the icons.* classes the IntelliJ platform loads from a plug-in's icon files,
// which no registry serves): the plug-in's icons, drawn as colored shapes.
package icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** Stand-in: the plug-in's icons. */
public class MelnevoIcons {

	/** A 16x16 icon: a filled circle, or a ring if not filled. */
	private record Dot(Color color, boolean filled) implements Icon {

		@Override
		public void paintIcon(Component component, Graphics graphics, int x, int y) {
			graphics.setColor(color);
			if (filled) {
				graphics.fillOval(x + 3, y + 3, 10, 10);
			} else {
				graphics.drawOval(x + 3, y + 3, 10, 10);
			}
		}

		@Override
		public int getIconWidth() {
			return 16;
		}

		@Override
		public int getIconHeight() {
			return 16;
		}
	}

	/** Icons of actions. */
	public static final class Actions {

		/** Refreshing findings. */
		public static final Icon REFRESH = new Dot(new Color(0x3C, 0x8D, 0xC8), false);

		/** Switching automatic pre-commit analysis. */
		public static final Icon ENABLE_AUTOMATIC_PRECOMMIT_ANALYSIS = new Dot(new Color(0x3C, 0x8D, 0xC8), true);
	}

	/** Icons of server states. */
	public static final class ServerStates {

		/** The server is reachable. */
		public static final Icon REACHABLE = new Dot(new Color(0x33, 0x99, 0x33), true);

		/** The plug-in is not configured. */
		public static final Icon NOT_CONFIGURED = new Dot(Color.GRAY, false);

		/** The server's license is invalid. */
		public static final Icon LICENSE_INVALID = new Dot(Color.ORANGE, true);

		/** The server cannot be used. */
		public static final Icon UNREACHABLE = new Dot(new Color(0xCC, 0x00, 0x00), true);

		/** The state is being checked. */
		public static final Icon PENDING = new Dot(Color.GRAY, true);
	}

	/** Icons of the states of fetching findings. */
	public static final class FetchStates {

		/** Not fetched yet. */
		public static final Icon NOT_YET_FETCHED = new Dot(Color.GRAY, false);

		/** Being fetched. */
		public static final Icon PENDING = new Dot(Color.GRAY, true);

		/** Fetched. */
		public static final Icon SUCCESSFUL = new Dot(new Color(0x33, 0x99, 0x33), true);

		/** Fetching failed. */
		public static final Icon FAILED = new Dot(new Color(0xCC, 0x00, 0x00), true);

		/** The fetched findings are outdated. */
		public static final Icon OUTDATED = new Dot(Color.ORANGE, false);
	}

	/** Icons of findings by assessment. */
	public static final class Findings {

		/** A red finding. */
		public static final Icon RED = new Dot(new Color(0xCC, 0x00, 0x00), true);

		/** A yellow finding. */
		public static final Icon YELLOW = new Dot(new Color(0xFF, 0xBF, 0x00), true);

		/** Another finding. */
		public static final Icon GREEN = new Dot(new Color(0x33, 0x99, 0x33), true);
	}
}
