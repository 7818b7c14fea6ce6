/*
 * Builds one static map from project id to import-wizard Backup entries, filled from two sources.
 * registerPath scans a directory whose subfolders each hold a description.toml and a backup.zip.
 * registerResources reads description TOML resources whose backup location comes from their
 * backupUrl field. Both routes parse through ProjectDescription and store each entry under the
 * name of its containing folder, so a later registration with the same folder name replaces an
 * earlier one. Entries whose TOML cannot be read or parsed are logged and skipped, and
 * getAvailableBackups hands the same shared map to callers.
 */
package com.melnevo.service.project.wizard;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.project.wizard.ImportWizardService.Backup;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.resources.Resource;
import org.jspecify.annotations.Nullable;

import tools.jackson.core.JacksonException;
import tools.jackson.dataformat.toml.TomlMapper;

/** Registry to compile a list of available projects for the import wizard. */
public class ImportWizardRegistry {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Keyed by project folder name; only the two register methods fill it, and no shown code
	 * clears it.
	 */
	private static final Map<String, Backup> AVAILABLE_BACKUPS = new HashMap<>();

	public static void registerPath(Path path, EProjectType projectType) {
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
			for (Path projectDirectory : stream) {
				// The subfolder name becomes the map key, so a folder "demo" yields the entry
				// "demo".
				String projectId = projectDirectory.getFileName().toString();
				if (FileSystemUtils.isSystemFileName(projectId)) {
					continue;
				}

				// The zip path is stored as given, and nothing here checks that the file exists.
				Path backup = projectDirectory.resolve("backup.zip");
				String backupPath = backup.toAbsolutePath().toString();
				Path tomlPath = projectDirectory.resolve("description.toml");
				// A missing or unreadable description.toml, like a TOML that fails to parse, only
				// skips this project.
				ProjectDescription parsedToml;
				try {
					parsedToml = getParsedToml(tomlPath);
				} catch (IOException e) {
					parsedToml = null;
				}
				if (parsedToml == null) {
					LOGGER.warn("Could not read TOML file: " + tomlPath);
					continue;
				}

				AVAILABLE_BACKUPS.put(projectId, new Backup(parsedToml.title, parsedToml.description, backupPath,
						parsedToml.languages, parsedToml.logo, projectType));
			}
		} catch (IOException e) {
			LOGGER.error("Error reading available projects under path: " + path.toAbsolutePath(), e);
		}
	}

	/**
	 * Returns the live map itself, so callers see registrations made after the call.
	 */
	public static Map<String, Backup> getAvailableBackups() {
		return AVAILABLE_BACKUPS;
	}

	private static @Nullable ProjectDescription getParsedToml(Path melnevoTomlFile) throws IOException {
		String melnevoToml = Files.readString(melnevoTomlFile);
		return getParsedToml(melnevoTomlFile.getFileName().toString(), melnevoToml);
	}

	/**
	 * A parse failure is logged with the source name and turned into null, so callers need one
	 * null check to skip the project.
	 */
	private static @Nullable ProjectDescription getParsedToml(String melnevoTomlFile, String melnevoToml)
			throws IOException {
		try {
			return ProjectDescription.parse(melnevoToml);
		} catch (JacksonException e) {
			LOGGER.error("Could not parse TOML " + melnevoTomlFile, e);
			return null;
		}
	}

	public static void registerResources(List<Resource> resources, EProjectType projectType) {
		// The try wraps the whole loop, so an IOException while reading one resource stops
		// registration of all resources after it.
		try {
			for (Resource resource : resources) {
				ProjectDescription parsedToml = getParsedToml(resource.getPath(), resource.getContentAsRawString());
				if (parsedToml == null) {
					LOGGER.warn("Could not read TOML: " + resource.getPath());
					continue;
				}

				// The key is the resource's parent folder name, so
				// "projects/demo/description.toml" gives "demo". Unlike registerPath, the backup
				// location here is the TOML's backupUrl.
				AVAILABLE_BACKUPS.put(Path.of(resource.getPath()).getParent().getFileName().toString(),
						new Backup(parsedToml.title, parsedToml.description, parsedToml.backupUrl, parsedToml.languages,
								parsedToml.logo, projectType));
			}
		} catch (IOException e) {
			LOGGER.error("Error reading available projects from resource folder.", e);
		}
	}

	/** What kind of project a {@link Backup} represents. */
	@ExportToTypeScript
	public enum EProjectType {
		/** A public demo project akin to sample projects. */
		PUBLIC,
		/** A developer test project. */
		DEV,
		/** A project for end user demo purposes. */
		USER
	}

	/**
	 * Mirrors the title, description, languages, logo and backupUrl keys of a description TOML,
	 * with logo and backupUrl marked nullable.
	 */
	public record ProjectDescription(@JsonProperty String title, @JsonProperty String description,
									 @JsonProperty List<ELanguage> languages, @JsonProperty @Nullable String logo,
									 @JsonProperty @Nullable String backupUrl) {

		private static final TomlMapper MAPPER = TomlMapper.builder().build();

		public static ProjectDescription parse(String toml) throws IOException {
			return MAPPER.readValue(toml, ProjectDescription.class);
		}
	}

}
