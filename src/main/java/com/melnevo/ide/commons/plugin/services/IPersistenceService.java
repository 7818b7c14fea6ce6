package com.melnevo.ide.commons.plugin.services;

import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.plugin.IPluginService;

/** Loads the plug-in's settings stored for a project. */
public interface IPersistenceService extends IPluginService {

	/** Returns the settings stored for the project; empty settings if none are stored or they cannot be read. */
	IDEProjectSettings loadSettings(IIDEProject project);
}
