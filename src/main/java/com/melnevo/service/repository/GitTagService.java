/*
 * Serves the git tags of a project's git connectors over REST, and resolves a tag to its commit.
 * Every endpoint first loads the project configuration, which turns a missing project into a 404.
 * It then loads each connector's descriptor and keeps only the git ones. For each git connector
 * that has a git revision resolver, the resolver lists refs under "refs/tags/" and under the
 * destinations of the connector's additional refspec mappings, and each ref becomes a GitTag.
 * Lookup by name filters that full list, while resolving goes through the one connector whose
 * identifier is stored in the tag.
 */
package com.melnevo.service.repository;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.repository.RevisionResolverFactory;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.GitRevisionResolver;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.transport.RefSpec;
import org.jspecify.annotations.Nullable;

/**
 * Allows resolving git tags to their corresponding git commits.
 */
@Path("api/projects/{project}/git-tags")
public class GitTagService extends ApiBase {

	/**
	 * Lists the git tags that have been discovered by the revision resolvers of existing git connectors during indexing.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get all git tags", description =
			"Collects all git tags from all git connections in the given project.", tags = "Connectors")
	@ApiResponse(responseCode = "404", description = "If no project with the given ID was found.")
	public List<GitTag> getAllGitTags(
			@PathParam("project") PublicProjectId projectId,
			@Parameter(description = "Only return tags from the given repository")
			@QueryParam("repository") @DefaultValue("")
			String repositoryIdentifier
	) throws StorageException, ProjectConfigurationException {
		// The configuration loaded here is reused by both branches, so the project is looked up
		// only once per request.
		var projectConfiguration = getProjectConfig(projectId);

		// The empty default means that no repository filter was given, so tags from every git
		// connector are gathered. A non-empty identifier that does not name a git connector raises
		// ProjectConfigurationException instead of returning an empty list.
		if (repositoryIdentifier.isEmpty()) {
			return getGitTagsForProject(projectConfiguration);
		} else {
			return getGitTagsForRepository(repositoryIdentifier, projectConfiguration);
		}
	}

	/**
	 * Tries to retrieve a git tag by its ref name or null if no such tag could be found.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Gets a git tag by its ref name", description =
			"Returns the git tag with the given ref name or null if it could not be found.", tags = "Connectors")
	@ApiResponses({
			@ApiResponse(responseCode = "204", description = "No git tag with the given name was found."),
			@ApiResponse(responseCode = "404", description = "If no project with the given ID was found.")
	})
	@Path("{tagName}")
	public @Nullable GitTag getGitTagByName(
			@PathParam("project") PublicProjectId projectId,
			@PathParam("tagName") String tagName,
			@Parameter(description = "Only return tags from the given repository")
			@QueryParam("repository") @DefaultValue("")
			String repositoryIdentifier
	) throws StorageException, ProjectConfigurationException {
		// This check runs before the project lookup, so an empty or null tag name returns null
		// (204) even for a project that does not exist.
		if (StringUtils.isEmpty(tagName)) {
			return null;
		}

		getProjectConfig(projectId); // throws a proper web exception if the project does not exist

		// The match is exact and case-sensitive on refName. If several connectors expose the same
		// ref name, findAny may return any one of them.
		return getAllGitTags(projectId, repositoryIdentifier).stream().filter(tag -> tagName.equals(tag.refName()))
				.findAny().orElse(null);
	}

	/**
	 * Resolves a git tag to the corresponding commit.
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get the target commit of a git tag", description =
			"Resolves the given git tag to the tagged commit.", tags = "Connectors")
	@ApiResponses({
			@ApiResponse(responseCode = "204", description =
					"Failed to resolve the tag to a commit. This may happen if the commit history was changed since the tags were last fetched."),
			@ApiResponse(responseCode = "404", description = "If no project with the given ID was found."),
	})
	@Path("resolve")
	public @Nullable CommitDescriptor resolveTag(
			@PathParam("project") PublicProjectId projectId,
			@RequestBody(required = true) GitTag tag
	) throws StorageException, ProjectConfigurationException {
		var projectConfiguration = getProjectConfig(projectId);
		// Connectors are scanned in configured order, and the first git connector whose identifier
		// equals the tag's connectorIdentifier decides the result. If its resolution fails, null
		// is returned and no other connector is tried. Every connector up to the match is fully
		// loaded as a descriptor.
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			var gitConnectorDescriptor = loadGitConnectorDescriptor(projectConfiguration, connector);
			if (!gitConnectorDescriptor.isEmpty() && gitConnectorDescriptor.get().getConnectorIdentifier()
					.equals(tag.connectorIdentifier())) {
				return resolveCommit(tag, projectConfiguration, gitConnectorDescriptor.get()).orElse(null);
			}
		}
		// This is reached when no git connector matches the tag's connector identifier, and it
		// yields the 204 response.
		return null;
	}

	private ProjectConfiguration getProjectConfig(PublicProjectId projectId) throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(projectId, getIndexLayer());
		// NotFoundException is a JAX-RS exception, so the framework reports it as 404 without
		// further handling.
		if (projectConfiguration == null) {
			throw new NotFoundException("Project with id '" + projectId + "' was not found.");
		}
		return projectConfiguration;
	}

	private List<GitTag> getGitTagsForProject(ProjectConfiguration projectConfiguration)
			throws ProjectConfigurationException, StorageException {
		List<GitTag> allTags = new ArrayList<>();
		// Tags are appended in connector order. Non-git connectors, and git connectors without a
		// resolver, add nothing.
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			var gitConnectorDescriptor = loadGitConnectorDescriptor(projectConfiguration, connector);

			if (gitConnectorDescriptor.isEmpty()) {
				continue;
			}

			allTags.addAll(getAllGitTagsForConnector(projectConfiguration, gitConnectorDescriptor.get()));
		}
		return allTags;
	}

	private List<GitTag> getGitTagsForRepository(String repositoryIdentifier,
												 ProjectConfiguration projectConfiguration)
			throws ProjectConfigurationException, StorageException {
		// The descriptor is loaded from the single connector with this identifier. A connector
		// that exists but is not a git connector also ends up in the exception below.
		Optional<GitRepositoryConnectorDescriptorBase> gitRepositoryConnectorDescriptor = loadGitConnectorDescriptor(
				projectConfiguration, projectConfiguration.getConnectorByIdentifier(repositoryIdentifier));
		if (gitRepositoryConnectorDescriptor.isEmpty()) {
			throw new ProjectConfigurationException(
					"Could not find a matching Git repository connector for the identifier '"
							+ repositoryIdentifier + "'.");
		}
		return getAllGitTagsForConnector(projectConfiguration, gitRepositoryConnectorDescriptor.get());
	}

	private Optional<GitRepositoryConnectorDescriptorBase> loadGitConnectorDescriptor(
			ProjectConfiguration projectConfiguration, ConnectorConfiguration connector)
			throws ProjectConfigurationException, StorageException {
		// A new initialization context is built on each call from the index layer and the global
		// ExternalAccountIndex. Loading failures propagate as ProjectConfigurationException and
		// abort the whole request.
		var connectorDescriptorBase = ConnectorUtils.loadConnector(connector,
				new ConfigurationInitializationContext(getIndexLayer(), openGlobalIndex(ExternalAccountIndex.class)),
				projectConfiguration.getInternalId());

		// A null descriptor also fails this instanceof test, so it is treated like a non-git
		// connector.
		if (connectorDescriptorBase instanceof GitRepositoryConnectorDescriptorBase gitRepositoryConnectorDescriptor) {
			return Optional.of(gitRepositoryConnectorDescriptor);
		}

		//this connector is not a git connector, so we skip it. This is the normal case for a lot of connectors.
		return Optional.empty();
	}

	private List<GitTag> getAllGitTagsForConnector(ProjectConfiguration projectConfiguration,
												   GitRepositoryConnectorDescriptorBase connector)
			throws StorageException {
		// This only checks that a resolver exists. The called method obtains its own resolver and
		// repeats the same check.
		Optional<GitRevisionResolver> revisionResolver = RevisionResolverFactory.getGitBasedRevisionResolver(connector,
				projectConfiguration.getInternalId(), serviceInfo.getIndexLayer());
		if (revisionResolver.isEmpty()) {
			return Collections.emptyList();
		}
		return getAllUserRequestedRefsForConnector(projectConfiguration, connector);
	}

	private List<GitTag> getAllUserRequestedRefsForConnector(ProjectConfiguration projectConfiguration,
															 GitRepositoryConnectorDescriptorBase connector)
			throws StorageException {
		Optional<GitRevisionResolver> revisionResolver = RevisionResolverFactory.getGitBasedRevisionResolver(connector,
				projectConfiguration.getInternalId(), serviceInfo.getIndexLayer());
		if (revisionResolver.isEmpty()) {
			return Collections.emptyList();
		}
		// Each pair from the resolver supplies the tag's first two fields. The project name, the
		// project's primary public id and the connector identifier are then attached, so
		// resolveTag can later find the connector again.
		return revisionResolver.get().getRefsByPrefix(getRequestedRefMappings(connector), false).stream()
				.map(refNamePair -> new GitTag(refNamePair.getFirst(), refNamePair.getSecond(),
						projectConfiguration.getName(), projectConfiguration.getPrimaryPublicId(),
						connector.getConnectorIdentifier())).toList();
	}

	private static Map<String, Pattern> getRequestedRefMappings(GitRepositoryConnectorDescriptorBase connector) {
		var requestedRefs = new HashMap<String, Pattern>();
		// The group captures the text after the prefix, for example "v1.2" from "refs/tags/v1.2".
		requestedRefs.put("refs/tags/", Pattern.compile("refs/tags/(.*)"));
		for (var entry : connector.getAdditionalRefSpecMappings().entrySet()) {
			requestedRefs.put(getDestinationPrefixFromRefSpec(entry.getKey()), entry.getValue());
		}
		return requestedRefs;
	}

	private static String getDestinationPrefixFromRefSpec(String refSpec) {
		return StringUtils.stripSuffix(new RefSpec(refSpec).getDestination(), "*");
	}

	private Optional<CommitDescriptor> resolveCommit(GitTag tag, ProjectConfiguration projectConfiguration,
													 GitRepositoryConnectorDescriptorBase connector)
			throws StorageException {

		Optional<GitRevisionResolver> revisionResolver = RevisionResolverFactory.getGitBasedRevisionResolver(connector,
				projectConfiguration.getInternalId(), serviceInfo.getIndexLayer());
		if (revisionResolver.isEmpty()) {
			return Optional.empty();
		}
		// The lookup uses only the tag's refName. An empty result, for example after the commit
		// history has changed, reaches the caller as null.
		return revisionResolver.get().resolveTagToCommitDescriptor(tag.refName());
	}
}
