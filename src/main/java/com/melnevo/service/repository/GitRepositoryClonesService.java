/*
 * Lists the subdirectories found two levels below the configured repository clone directory and
 * pairs each one with the public IDs of projects whose Git connectors use it. The GET handler
 * first builds a map from absolute clone path to project IDs. To do so it walks every project that
 * is not being deleted and has a stored configuration, loads each connector, and for Git
 * connectors opens a connection to read the main repository's local directory. It then lists the
 * clone root's children, then each child's subdirectories, and looks up every absolute path string
 * in that map.
 */
package com.melnevo.service.repository;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.RepositoryCloneOption;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;

/**
 * Management API for git repository clone directories.
 */
@Path("api/git-repository-clones")
public class GitRepositoryClonesService extends ApiBase {

	/**
	 * Used only to record connector failures, which are logged and skipped so one broken
	 * configuration does not fail the listing.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns a list of all git repository clone directories as absolute paths.
	 * <p>
	 * Each path refers to a directory containing a local clone of a Git repository,
	 * together with the projects whose Git connectors use it.
	 */
	@GET
	@Path("directories")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get information about the directories within the git clones directory", description = "Returns a list of all directories containing local git repository clones.", tags = {
			"Debugging", "Administration", "Repositories" })
	public List<RepositoryCloneDirectory> getGitCloneDirectories() throws StorageException, IOException {
		// Built before the file system is read; keys use toAbsolutePath().toString(), the same
		// form computed below, because lookups match by exact string equality.
		Map<String, Set<String>> absoluteCloneDirectoryToProjectIds = createAbsoluteCloneDirectoryToProjectIds();

		java.nio.file.Path cloneDirectory = RepositoryCloneOption
				.getRepositoryCloneDirectory(openGlobalIndex(ServerOptionIndex.class));

		// Direct children are collected first so the outer Files.list stream is closed by
		// try-with-resources before each child is listed in turn.
		List<java.nio.file.Path> checkoutVersions = new ArrayList<>();
		try (Stream<java.nio.file.Path> children = Files.list(cloneDirectory)) {
			children.forEach(checkoutVersions::add);
		}

		List<RepositoryCloneDirectory> cloneDirectories = new ArrayList<>();
		for (java.nio.file.Path checkoutVersion : checkoutVersions) {
			// Each direct child is itself listed, so a regular file at this level makes Files.list
			// throw NotDirectoryException, which ends the request with an IOException.
			try (Stream<java.nio.file.Path> children = Files.list(checkoutVersion)) {
				// Only subdirectories become results, e.g. root/v1/repoA yields
				// "/abs/root/v1/repoA"; getOrDefault keeps unreferenced directories in the output
				// with an empty project list, and the copied set has no defined order.
				children.filter(Files::isDirectory).filter(GitRepositoryClonesService::isNonAbapSystemDir)
						.map(path -> path.toAbsolutePath().toString())
						.map(absolutePath -> new RepositoryCloneDirectory(absolutePath,
								new ArrayList<>(absoluteCloneDirectoryToProjectIds.getOrDefault(absolutePath, Set.of()))))
						.forEach(cloneDirectories::add);
			}
		}
		return cloneDirectories;
	}

	/**
	 * Compares only the last path element, exactly and case-sensitively.
	 */
	private static boolean isNonAbapSystemDir(java.nio.file.Path path) {
		return !"sap.abap.system".equals(path.getFileName().toString());
	}

	private @NonNull Map<String, Set<String>> createAbsoluteCloneDirectoryToProjectIds() throws StorageException {
		Map<String, Set<String>> absoluteCloneDirectoryToProjectIds = new HashMap<>();
		for (ProjectInfo projectInfo : openGlobalIndex(ProjectIndex.class).getAllProjectInfos()) {
			// Projects being deleted contribute no references, so their directories are listed
			// with empty project lists.
			if (projectInfo.isDeleting()) {
				continue;
			}
			ProjectConfiguration projectConfiguration = ProjectUtils
					.retrieveProjectConfig(projectInfo.getInternalId(), getIndexLayer());
			// Projects without a retrievable configuration are skipped rather than failing the
			// whole listing.
			if (projectConfiguration == null) {
				continue;
			}
			for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
				// The catch is per connector, so a failing connector skips only itself;
				// StorageException is not caught here and aborts the entire request.
				try {
					extractLocalCloneDirectoryFromConnector(projectInfo, connectorConfiguration,
							absoluteCloneDirectoryToProjectIds);
				} catch (ProjectConfigurationException | RepositoryException e) {
					LOGGER.error(e);
				}
			}
		}
		return absoluteCloneDirectoryToProjectIds;
	}

	private void extractLocalCloneDirectoryFromConnector(ProjectInfo projectInfo,
			ConnectorConfiguration connectorConfiguration,
			Map<String, Set<String>> absoluteCloneDirectoryToProjectIds) throws StorageException, ProjectConfigurationException, RepositoryException {
		// A fresh context is built for every connector, carrying the requesting user's name and
		// the external credentials index.
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(getUser().getUsername(),
				getIndexLayer(), openGlobalIndex(ExternalCredentialsIndex.class),
				ConfigurationInitializationContext.EInitializationReason.OTHER);
		ConnectorDescriptorBase abstractConnector;
		abstractConnector = ConnectorUtils.loadConnector(connectorConfiguration, context,
				this.serviceInfo.getInternalId());
		// Connectors of any other kind are ignored and add nothing to the map.
		if (abstractConnector instanceof GitRepositoryConnectorDescriptor gitConnector) {
			String repositoryId = gitConnector.getRepositoryIdentifier();
			// The project's Git info index is opened under a name derived from the repository
			// identifier and is handed to connector creation.
			GitRepositoryInfoIndex gitInfoIndex = getIndexLayer().openProjectStorageSystem(projectInfo)
					.openProjectIndex(GitRepositoryInfoIndex.class, GitRepositoryInfoIndex.createIndexName(repositoryId), null);
			GitRepositoryConnector connector = GitRepositoryConnectorUtils.createGitRepositoryConnector(gitConnector, gitInfoIndex,
					projectInfo.getPrimaryPublicId(), repositoryId, getIndexLayer());

			// try-with-resources closes the connection once the directory has been read; only the
			// main repository's directory is recorded.
			try (GitRepositoryConnection connection = GitRepositoryConnectorUtils
					.createGitRepositoryConnection(connector, getIndexLayer())) {
				java.nio.file.Path localCloneDirectory = connection.getMainRepository().getLocalDirectory();
				// A set per path means a project with two connectors to the same clone is listed
				// once, while different projects accumulate under one key.
				absoluteCloneDirectoryToProjectIds
						.computeIfAbsent(localCloneDirectory.toAbsolutePath().toString(), key -> new HashSet<>())
						.add(projectInfo.getPrimaryPublicId().toString());
			}
		}
	}

	/**
	 * Represents a local Git repository clone directory used by the Melnevo Git
	 * repository connector.
	 *
	 * @param absolutePath        Absolute path to the local clone directory.
	 * @param referencingProjects List of project IDs that reference this directory
	 *                            in their Git configuration.
	 */
	public record RepositoryCloneDirectory(@JsonProperty String absolutePath, @JsonProperty List<String> referencingProjects) {
	}
}
