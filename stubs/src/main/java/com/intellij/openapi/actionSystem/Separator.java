// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.actionSystem;

/** Stand-in: separates actions in menus and toolbars. */
public final class Separator extends AnAction {

	private static final Separator INSTANCE = new Separator();

	/** Returns the separator. */
	public static Separator getInstance() {
		return INSTANCE;
	}

	@Override
	public void actionPerformed(AnActionEvent event) {
		throw new IllegalStateException("Separators are not performed");
	}
}
