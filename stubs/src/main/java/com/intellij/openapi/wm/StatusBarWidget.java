// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.util.Consumer;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/** Stand-in: a widget of the status bar. */
public interface StatusBarWidget extends Disposable {

	/** Returns the widget's ID. */
	String ID();

	/** Returns how the widget is shown. */
	WidgetPresentation getPresentation();

	/** Is called when the widget is added to the status bar. */
	void install(StatusBar statusBar);

	/** How a widget is shown. */
	interface WidgetPresentation {

		/** Returns the tooltip. */
		String getTooltipText();

		/** Returns what handles clicks, or null. */
		Consumer<MouseEvent> getClickConsumer();
	}

	/** A widget shown as an icon. */
	interface IconPresentation extends WidgetPresentation {

		/** Returns the icon. */
		Icon getIcon();
	}
}
