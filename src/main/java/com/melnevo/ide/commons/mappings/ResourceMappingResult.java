package com.melnevo.ide.commons.mappings;

import com.google.common.base.Preconditions;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.model.VcsResourceReference;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The result of mapping a local resource to a Melnevo server: either the mapping (server, project, local mapping root
 * and the path in the project it corresponds to) or why there is none.
 */
public final class ResourceMappingResult {

	private final @Nullable URI serverUrl;
	private final @Nullable String projectId;
	private final @Nullable ResourceReference mappingRoot;
	private final String remotePathPrefix;
	private final @Nullable String branch;
	private final @Nullable MappingFailure failure;

	private ResourceMappingResult(@Nullable URI serverUrl, @Nullable String projectId,
			@Nullable ResourceReference mappingRoot, String remotePathPrefix, @Nullable String branch,
			@Nullable MappingFailure failure) {
		this.serverUrl = serverUrl;
		this.projectId = projectId;
		this.mappingRoot = mappingRoot;
		this.remotePathPrefix = remotePathPrefix;
		this.branch = branch;
		this.failure = failure;
	}

	/**
	 * Returns a successful mapping: files under the local mapping root (a folder) lie in the project under the remote
	 * path prefix (empty for the project's root). The branch is the configured one, or null.
	 */
	public static ResourceMappingResult successful(URI serverUrl, String projectId, ResourceReference mappingRoot,
			String remotePathPrefix, @Nullable String branch) {
		return new ResourceMappingResult(Objects.requireNonNull(serverUrl), Objects.requireNonNull(projectId),
				Objects.requireNonNull(mappingRoot), remotePathPrefix, branch, null);
	}

	/** Returns a failed mapping. */
	public static ResourceMappingResult failed(MappingFailure failure) {
		return new ResourceMappingResult(null, null, null, "", null, Objects.requireNonNull(failure));
	}

	/** Returns whether the resource could be mapped. */
	public boolean isSuccessful() {
		return failure == null;
	}

	/** Returns why the mapping failed. */
	public MappingFailure getMappingFailure() {
		Preconditions.checkState(failure != null, "The mapping was successful");
		return failure;
	}

	/** Returns the branch configured for the mapping, if any. */
	public Optional<String> getBranch() {
		return Optional.ofNullable(branch);
	}

	/**
	 * Returns the file on the server that the given local resource (which must lie under the mapping root) stands for,
	 * on the resource's branch.
	 */
	public RemoteResourceReference getMappedResource(VcsResourceReference resource) {
		Preconditions.checkState(failure == null, "The mapping failed: %s", failure);
		URI relativeUri = mappingRoot.toUri().relativize(resource.getResource().toUri());
		Preconditions.checkArgument(!relativeUri.isAbsolute(), "%s does not lie under the mapping root %s",
				resource, mappingRoot);
		UniformPath uniformPath = UniformPath.parse(remotePathPrefix + relativeUri.getPath());
		return new RemoteResourceReference(serverUrl, projectId, resource.getBranch().orElse(null), uniformPath);
	}

	@Override
	public String toString() {
		if (failure != null) {
			return failure.toString();
		}
		return mappingRoot + " -> " + serverUrl + " " + projectId + ":" + remotePathPrefix;
	}

	/**
	 * Why a resource could not be mapped. The mapping root is the folder (or for invalid configurations the
	 * configuration file) concerned; the detail is the server name or the configuration's error, where applicable.
	 */
	public record MappingFailure(EType type, ResourceReference mappingRoot, @Nullable String detail) {

		/** The kinds of failures. */
		public enum EType {

			/** The resource lies outside of all mapping roots. */
			RESOURCE_OUTSIDE_MAPPING_ROOT,

			/** No server is configured at all. */
			NO_SERVERS_CONFIGURED,

			/** No server is configured for the mapping root. */
			NO_SERVER,

			/** The configured server is not known. */
			SERVER_UNKNOWN,

			/** No project is configured for the mapping root. */
			NO_PROJECT,

			/** The configured project is not known to the server. */
			PROJECT_UNKNOWN,

			/** The mapping root has no configuration. */
			MAPPING_ROOT_NOT_CONFIGURED,

			/** No mapping configuration was found for the resource. */
			NO_MAPPING_FOUND,

			/** The mapping configuration cannot be read. */
			TOML_CONFIG_INVALID
		}
	}
}
