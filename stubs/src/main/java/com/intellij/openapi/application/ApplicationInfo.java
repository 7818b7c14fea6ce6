// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.application;

/** Stand-in: the name and version of the host, which is this stand-in. */
public class ApplicationInfo {

	private static final ApplicationInfo INSTANCE = new ApplicationInfo();

	/** Returns the information of the running host. */
	public static ApplicationInfo getInstance() {
		return INSTANCE;
	}

	/** Returns the host's version. */
	public String getStrictVersion() {
		return "1.0";
	}

	/** Returns the host's name. */
	public String getVersionName() {
		return "IDE host stand-in";
	}
}
