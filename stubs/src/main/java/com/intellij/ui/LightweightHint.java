// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ui;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.Popup;
import javax.swing.PopupFactory;

/** Stand-in: a hint showing a component in a popup. */
public class LightweightHint {

	private final JComponent component;
	private Popup popup;

	/** Constructor. */
	public LightweightHint(JComponent component) {
		this.component = component;
	}

	/** Shows the hint at the point of the owner. */
	public void show(Component owner, int x, int y) {
		hide();
		popup = PopupFactory.getSharedInstance().getPopup(owner, component, x, y);
		popup.show();
	}

	/** Returns whether the hint is shown. */
	public boolean isVisible() {
		return popup != null;
	}

	/** Hides the hint. */
	public void hide() {
		if (popup != null) {
			popup.hide();
			popup = null;
		}
	}
}
