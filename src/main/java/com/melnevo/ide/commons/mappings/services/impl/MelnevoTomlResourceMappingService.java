/*
 * Maps a local resource by walking up from its folder to the nearest folder that holds the
 * configuration file. That file is read, its server must be one of the manager's known servers,
 * and the folder becomes the mapping root for the configured project, remote path and branch. Each
 * stopping point returns a failure of its own kind.
 */
package com.melnevo.ide.commons.mappings.services.impl;

import com.melnevo.config.MelnevoConfig;
import com.melnevo.ide.commons.mappings.ResourceMappingResult;
import com.melnevo.ide.commons.mappings.ResourceMappingResult.MappingFailure;
import com.melnevo.ide.commons.mappings.services.IResourceMappingService;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;
import com.melnevo.ide.commons.util.UriUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jspecify.annotations.Nullable;

/**
 * Maps resources through the .melnevo.toml file in the nearest folder at or above them: the folder of that file maps
 * to the configured path in the configured project on the configured server, which must be one of the known servers.
 */
public class MelnevoTomlResourceMappingService implements IResourceMappingService {

	/** The known servers. */
	private final IMelnevoServerManager serverManager;

	/** Constructor. */
	public MelnevoTomlResourceMappingService(IMelnevoServerManager serverManager) {
		this.serverManager = serverManager;
	}

	@Override
	public ResourceMappingResult map(ResourceReference resource) {
		// Non-file URIs have no path to search from, so the resource itself is reported as the
		// root.
		if (!resource.hasPath()) {
			return failure(MappingFailure.EType.RESOURCE_OUTSIDE_MAPPING_ROOT, resource, null);
		}
		Path path = Paths.get(resource.toUri());
		// For a file the search starts at its parent: for /w/app/src/A.java with the file only in
		// /w/app, it checks src, then app, and stops there.
		Path folder = resource.isFolder() ? path : path.getParent();
		// getParent returns null above the file-system root, which ends the loop with no match.
		while (folder != null && !Files.isRegularFile(folder.resolve(MelnevoConfig.FILE_NAME))) {
			folder = folder.getParent();
		}
		if (folder == null) {
			return failure(MappingFailure.EType.NO_MAPPING_FOUND, resource, null);
		}
		Path configFile = folder.resolve(MelnevoConfig.FILE_NAME);
		ResourceReference mappingRoot = ResourceReference.forFolder(UriUtils.ensurePathHasTrailingSlash(folder.toUri()));
		MelnevoConfig config;
		try {
			config = MelnevoConfig.read(configFile);
		} catch (IOException | RuntimeException e) {
			return failure(MappingFailure.EType.TOML_CONFIG_INVALID, ResourceReference.forFile(configFile.toUri()),
					e.getMessage());
		}
		URI serverUrl = URI.create(config.getServerUrl());
		// The detail is the raw URL text from the file.
		if (serverManager.getServer(serverUrl).isEmpty()) {
			return failure(MappingFailure.EType.SERVER_UNKNOWN, mappingRoot, config.getServerUrl());
		}
		String remotePath = config.getPath().orElse("");
		// Adding a slash lets the prefix concatenate with the relative path: "lib" and
		// "src/A.java" give "lib/src/A.java", while an empty prefix maps to the project's root.
		if (!remotePath.isEmpty() && !remotePath.endsWith("/")) {
			remotePath += "/";
		}
		// A null branch leaves it to MappingUtils.getBranch to fall back to the checked-out
		// branch.
		return ResourceMappingResult.successful(serverUrl, config.getProjectId(), mappingRoot, remotePath,
				config.getBranch().orElse(null));
	}

	private static ResourceMappingResult failure(MappingFailure.EType type, ResourceReference mappingRoot,
			@Nullable String detail) {
		return ResourceMappingResult.failed(new MappingFailure(type, mappingRoot, detail));
	}
}
