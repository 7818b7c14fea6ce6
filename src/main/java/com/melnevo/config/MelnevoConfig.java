package com.melnevo.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.toml.TomlMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * The content of a .melnevo.toml file: the folder holding the file maps to a path in a project on a server,
 * optionally on a branch. The file holds the tables {@code [server]} (key {@code url}) and {@code [project]} (keys
 * {@code id}, and optionally {@code branch} and {@code path}).
 */
public class MelnevoConfig {

	/** The name of the configuration file. */
	public static final String FILE_NAME = ".melnevo.toml";

	private static final TomlMapper MAPPER = new TomlMapper();

	/** The file this configuration is read from or written to. */
	private final Path file;

	/** The URL of the server. */
	private final String serverUrl;

	/** The id of the project on the server. */
	private final String projectId;

	/** The branch, if one is configured. */
	private final @Nullable String branch;

	/** The path in the project that the file's folder maps to, if one is configured. */
	private final @Nullable String path;

	/** Constructor. */
	public MelnevoConfig(Path file, String serverUrl, String projectId, @Nullable String branch,
			@Nullable String path) {
		this.file = file;
		this.serverUrl = serverUrl;
		this.projectId = projectId;
		this.branch = branch;
		this.path = path;
	}

	/** Reads the configuration from the given file; a missing server URL or project id makes it invalid. */
	public static MelnevoConfig read(Path file) throws IOException {
		JsonNode root = MAPPER.readTree(file.toFile());
		String serverUrl = root.path("server").path("url").textValue();
		JsonNode project = root.path("project");
		String projectId = project.path("id").textValue();
		if (serverUrl == null || projectId == null) {
			throw new IOException(file + " must name server.url and project.id");
		}
		return new MelnevoConfig(file, serverUrl, projectId, project.path("branch").textValue(),
				project.path("path").textValue());
	}

	/** Writes the configuration into its file. */
	public void write() throws IOException {
		ObjectNode root = MAPPER.createObjectNode();
		root.putObject("server").put("url", serverUrl);
		ObjectNode project = root.putObject("project").put("id", projectId);
		if (branch != null) {
			project.put("branch", branch);
		}
		if (path != null) {
			project.put("path", path);
		}
		MAPPER.writeValue(file.toFile(), root);
	}

	/** Returns the file of this configuration. */
	public Path getFile() {
		return file;
	}

	/** Returns the URL of the server. */
	public String getServerUrl() {
		return serverUrl;
	}

	/** Returns the id of the project. */
	public String getProjectId() {
		return projectId;
	}

	/** Returns the configured branch. */
	public Optional<String> getBranch() {
		return Optional.ofNullable(branch);
	}

	/** Returns the configured path in the project. */
	public Optional<String> getPath() {
		return Optional.ofNullable(path);
	}
}
