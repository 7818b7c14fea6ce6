// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.MessageBus;

/** Stand-in: an open project, given by its name and base directory, with its services and message bus. */
public class Project extends ComponentManager {

	private final String name;
	private final String basePath;
	private final MessageBus messageBus = new MessageBus();
	private volatile boolean disposed;

	/** Constructor. */
	public Project(String name, String basePath) {
		this.name = name;
		this.basePath = basePath;
	}

	@Override
	protected String getServiceDeclarationName() {
		return "projectService";
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the path of the base directory. */
	public String getBasePath() {
		return basePath;
	}

	/** Returns the base directory, or null if it does not exist. */
	public VirtualFile getBaseDir() {
		return LocalFileSystem.getInstance().findFileByPath(basePath);
	}

	/** Returns the project's message bus. */
	public MessageBus getMessageBus() {
		return messageBus;
	}

	/** Returns whether the project was closed. */
	public boolean isDisposed() {
		return disposed;
	}

	/** Closes the project. */
	public void dispose() {
		disposed = true;
	}

	@Override
	public String toString() {
		return name;
	}
}
