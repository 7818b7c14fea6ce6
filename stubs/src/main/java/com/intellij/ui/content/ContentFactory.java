// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ui.content;

import javax.swing.JComponent;

/** Stand-in: creates tool window contents. */
public class ContentFactory {

	/** Gives access to the factory. */
	public static final Service SERVICE = new Service();

	/** Creates a content of the component. */
	public Content createContent(JComponent component, String displayName, boolean isLockable) {
		return new Content(component, displayName);
	}

	/** Stand-in: the factory's service. */
	public static final class Service {

		private final ContentFactory factory = new ContentFactory();

		/** Returns the factory. */
		public ContentFactory getInstance() {
			return factory;
		}
	}
}
