// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ui.content;

import com.intellij.openapi.util.Disposer;

import java.awt.BorderLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

/** Stand-in: shows the contents of a tool window; a removed content is disposed. */
public class ContentManager {

	private final JPanel component;
	private final List<Content> contents = new CopyOnWriteArrayList<>();

	/** Constructor. */
	public ContentManager(JPanel component) {
		this.component = component;
	}

	/** Adds the content. */
	public void addContent(Content content) {
		contents.add(content);
		component.add(content.getComponent(), BorderLayout.CENTER);
		component.revalidate();
	}

	/** Removes and disposes the content. */
	public void removeContent(Content content) {
		contents.remove(content);
		component.remove(content.getComponent());
		Disposer.dispose(content);
		component.revalidate();
	}

	/** Returns the contents shown. */
	public Content[] getContents() {
		return contents.toArray(new Content[0]);
	}
}
