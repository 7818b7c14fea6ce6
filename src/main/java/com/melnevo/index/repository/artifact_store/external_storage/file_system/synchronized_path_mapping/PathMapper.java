/*
 * Loads the JSON path-mapping file under a base path when constructed and writes the held mapping
 * back when asked. Callers change the mapping in place between these two steps, so the write
 * stores their edits.
 */
package com.melnevo.index.repository.artifact_store.external_storage.file_system.synchronized_path_mapping;

import org.solmerio.engine.index.shared.RepositoryException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Used to read and prepare a new write of the path mapping file to the desired location.
 */
class PathMapper {

	private static final String PATH_MAPPING_FILE_NAME = "path-mapping.json";

	private final PathMapping pathMapping;
	private final Path pathMappingFile;

	PathMapper(Path basePath) throws RepositoryException {
		this.pathMappingFile = basePath.resolve(PATH_MAPPING_FILE_NAME);
		this.pathMapping = readPathMapping(pathMappingFile);
	}

	public PathMapping getPathMapping() {
		return pathMapping;
	}

	/**
	 * Returns an empty V1 mapping when the file is absent, so a fresh base path needs no setup;
	 * read or parse failures are wrapped in a RepositoryException.
	 */
	private static PathMapping readPathMapping(Path pathMappingFile) throws RepositoryException {
		try {
			if (!Files.exists(pathMappingFile)) {
				return new PathMapping();
			}
			return JsonUtils.deserializeFromJson(FileSystemUtils.readFile(pathMappingFile, StandardCharsets.UTF_8),
					PathMapping.class);
		} catch (JsonSerializationException | IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Creates the file and its parent directories first if they are absent, then overwrites the
	 * file with the current mapping as UTF-8 JSON, including edits made through the mapping's
	 * writer.
	 */
	void writePathMapping() throws RepositoryException {
		try {
			if (!Files.exists(pathMappingFile)) {
				FileSystemUtils.ensureParentDirectoryExists(pathMappingFile);
				Files.createFile(pathMappingFile);
			}
			FileSystemUtils.writeFile(pathMappingFile, JsonUtils.serializeToJSON(pathMapping), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}
}
