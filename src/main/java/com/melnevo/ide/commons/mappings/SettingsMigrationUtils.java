package com.melnevo.ide.commons.mappings;

import com.melnevo.config.MelnevoConfig;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Converts the legacy project settings into .melnevo.toml configurations. */
public class SettingsMigrationUtils {

	private static final Logger LOGGER = LogManager.getLogger(SettingsMigrationUtils.class);

	/** The documentation of the .melnevo.toml configuration. */
	public static final String MELNEVO_TOML_DOCS = "https://docs.melnevo.com/howto/melnevo-toml/";

	/**
	 * Converts each legacy mapping into a configuration in its mapping root, resolved against the project's root
	 * directory. Mappings whose server is no longer configured are dropped.
	 */
	public static List<MelnevoConfig> convertLegacySettings(IDEProjectSettings settings,
			ResourceReference projectRoot, IMelnevoServerManager serverManager) {
		Path rootPath = Paths.get(projectRoot.toUri());
		List<MelnevoConfig> configs = new ArrayList<>();
		for (IDEProjectSettings.ProjectMapping mapping : settings.getMappings()) {
			NamedServerDetails server = serverManager.getServer(mapping.serverName());
			if (server == null) {
				LOGGER.warn("Dropping the mapping of {}: server {} is not configured", mapping.mappingRoot(),
						mapping.serverName());
				continue;
			}
			Path configFile = rootPath.resolve(mapping.mappingRoot()).resolve(MelnevoConfig.FILE_NAME).normalize();
			configs.add(new MelnevoConfig(configFile, server.getUrl(), mapping.projectId(), null,
					mapping.remotePath()));
		}
		return configs;
	}

	/**
	 * Writes the configurations into their files, leaving files that exist already untouched. Returns the paths of the
	 * written files; a file that cannot be written is logged and left out.
	 */
	public static List<Path> writeMelnevoTomls(List<MelnevoConfig> configs) {
		List<Path> writtenPaths = new ArrayList<>();
		for (MelnevoConfig config : configs) {
			Path file = config.getFile();
			if (Files.exists(file)) {
				LOGGER.info("Not overwriting existing {}", file);
				continue;
			}
			try {
				config.write();
				writtenPaths.add(file);
			} catch (IOException e) {
				LOGGER.error("Could not write {}", file, e);
			}
		}
		return writtenPaths;
	}
}
