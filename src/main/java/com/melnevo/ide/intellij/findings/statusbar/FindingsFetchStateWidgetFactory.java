/*
 * Supplies the status bar with one fetch state widget per project and places it just before the
 * standard position panel. WIDGET_ID is also what the widget returns from ID() and uses when it
 * requests repaints.
 */
package com.melnevo.ide.intellij.findings.statusbar;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidgetProvider;

import org.checkerframework.checker.nullness.qual.NonNull;

public class FindingsFetchStateWidgetFactory implements StatusBarWidgetProvider {

	public static final String WIDGET_ID = "com.melnevo.ide.intellij.statusBarWidgetProvider.findingsFetchState";

	@Override
	public StatusBarWidget getWidget(@NonNull Project project) {
		return new FindingsFetchStateWidget(project);
	}

	@Override
	public @NonNull String getAnchor() {
		return StatusBar.Anchors.before(StatusBar.StandardWidgets.POSITION_PANEL);
	}
}
