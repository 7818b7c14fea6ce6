// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.application;

/** Stand-in: gives access to the running application. */
public class ApplicationManager {

	private static final Application APPLICATION = new Application();

	/** Returns the application. */
	public static Application getApplication() {
		return APPLICATION;
	}
}
