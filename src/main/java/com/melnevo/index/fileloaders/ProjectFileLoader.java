/*
 * Loads a tsproject file by reading it as UTF-8 JSON and converting it through the versioned
 * container to a project configuration of the current version. A ProjectCreator then creates the
 * project from that configuration. Unlike the byte-based loaders it implements IFileLoader
 * directly, yet it likewise turns the caught failure types into an IOException and returns a
 * success message naming the file.
 */
package com.melnevo.index.fileloaders;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import com.melnevo.migration.version.EProjectConfigurationVersion;

import jakarta.ws.rs.InternalServerErrorException;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Loads project definition files.
 */
@FileLoader(extension = ProjectFileLoader.EXTENSION)
public class ProjectFileLoader implements IFileLoader {

	public static final String EXTENSION = "tsproject";

	@Override
	public String loadFile(File file, IndexLayer indexLayer, ILockProvider lockProvider,
			InstanceConfiguration instanceConfiguration) throws IOException {
		// The read happens outside the try block, so an IOException from reading the file
		// propagates unchanged instead of being wrapped with the project message.
		String projectFile = FileSystemUtils.readFileUTF8(file);
		try {
			ProjectConfiguration projectConfiguration = MelnevoVersionContainer.fromJson(projectFile, null,
					ProjectConfiguration.class, EProjectConfigurationVersion.CURRENT_VERSION,
					"project configuration");
			// Every project this loader creates is tagged with the BACKUP initialization reason,
			// whatever the file holds.
			new ProjectCreator(indexLayer,
					ConfigurationInitializationContext.EInitializationReason.BACKUP).createProject(
					projectConfiguration);
		} catch (InternalServerErrorException | StorageException | TriggerCompilationException |
				 ProjectConfigurationException | MigrationException e) {
			throw new IOException("Failed to load project from file: " + file, e);
		}

		return "Successfully loaded: " + file;
	}

}
