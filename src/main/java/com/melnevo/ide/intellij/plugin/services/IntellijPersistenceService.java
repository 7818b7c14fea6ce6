package com.melnevo.ide.intellij.plugin.services;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.services.IPersistenceService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Reads the legacy project mapping settings from an XML file in the project's .idea folder. */
public class IntellijPersistenceService implements IPersistenceService {

	private static final Logger LOGGER = LogManager.getLogger(IntellijPersistenceService.class);

	/** The name of the settings file in the project's .idea folder. */
	private static final String SETTINGS_FILE_NAME = "melnevoProjectMappings.xml";

	private final INotificationService notificationService;

	/** Constructor. */
	public IntellijPersistenceService(INotificationService notificationService) {
		this.notificationService = notificationService;
	}

	/** Returns the file the project's legacy mapping settings are stored in. */
	public static File getProjectMappingSettingsFile(IIDEProject project) {
		return Paths.get(project.getRootDirectory().toUri()).resolve(".idea").resolve(SETTINGS_FILE_NAME).toFile();
	}

	@Override
	public IDEProjectSettings loadSettings(IIDEProject project) {
		File settingsFile = getProjectMappingSettingsFile(project);
		if (!settingsFile.canRead()) {
			return new IDEProjectSettings(null);
		}
		try {
			return new XmlMapper().readValue(settingsFile, IDEProjectSettings.class);
		} catch (IOException e) {
			LOGGER.catching(e);
			notificationService.reportUserFriendlyError("Could not read the project mappings in " + settingsFile);
			return new IDEProjectSettings(null);
		}
	}
}
