// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/** Stand-in: how an action is shown: text, description, icon, visibility and enablement. */
public class Presentation {

	private String text;
	private String description;
	private Icon icon;
	private boolean visible = true;
	private boolean enabled = true;

	/** Returns the text. */
	public String getText() {
		return text;
	}

	/** Sets the text. */
	public void setText(String text) {
		this.text = text;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Sets the description. */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Returns the icon. */
	public Icon getIcon() {
		return icon;
	}

	/** Sets the icon. */
	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	/** Returns whether the action is shown. */
	public boolean isVisible() {
		return visible;
	}

	/** Sets whether the action is shown. */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** Returns whether the action can be performed. */
	public boolean isEnabled() {
		return enabled;
	}

	/** Sets whether the action can be performed. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Sets visibility and enablement at once. */
	public void setEnabledAndVisible(boolean enabled) {
		this.enabled = enabled;
		this.visible = enabled;
	}

	/** Copies all settings of the other presentation. */
	public void copyFrom(Presentation other) {
		text = other.text;
		description = other.description;
		icon = other.icon;
		visible = other.visible;
		enabled = other.enabled;
	}
}
