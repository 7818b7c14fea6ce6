package com.melnevo.ide.commons.plugin;

/** A service of the plug-in that is registered in and looked up through an {@link IServiceRegistry}. */
public interface IPluginService {
	// marker interface
}
