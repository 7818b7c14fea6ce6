/*
 * Offers three administrative endpoints on one path, told apart by HTTP method: GET reads the
 * GitHub installation index, POST rebuilds it and DELETE empties its backing store. Each one works
 * on global indexes or stores from ApiBase, and all three need the administrative-services global
 * permission. The only state they share is the static logger, which the rebuild hands to the
 * synchronizer.
 */
package com.melnevo.service.github.debug;

import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndexSynchronizer;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Administrative endpoints to inspect, rebuild and wipe the GitHub installation index.
 */
@Path("api/github/debug/installation-index")
public class DebugGitHubInstallationIndexService extends ApiBase {

	/**
	 * Passed into the full synchronisation, so anything the synchronizer logs during a rebuild
	 * appears under this class's logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@Operation(summary = "Get the GitHub installations content", tags = {"Debugging"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getIndexContent() throws StorageException {
		// Dumps the four mappings held by the index as plain text, one labelled section each.
		GitHubInstallationIndex index = openGlobalIndex(GitHubInstallationIndex.class);
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Organisation/User -> Installations:\n");
		// Appending an object goes through its string form, so each section's text is whatever the
		// returned collection prints, and "null" if a getter returns null.
		stringBuilder.append(index.getAllOrganisationInstallations().toString());
		stringBuilder.append("\nInstallation -> App ID:\n");
		stringBuilder.append(index.getAllAppInstallations());
		stringBuilder.append("\nInstallation -> Repositories:\n");
		stringBuilder.append(index.getAllRepositoryInstallations());
		stringBuilder.append("\nApp ID -> Installations:\n");
		// Sections are separated only by their label lines, so a client reading this text has to
		// split on those exact labels.
		stringBuilder.append(index.getAllInstalledApps());

		return stringBuilder.toString();
	}

	@POST
	@Operation(summary = "Synchronizes the GitHub installation index along all integrated GitHub applications.",
			tags = {"Debugging"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void synchronizeIndex() throws StorageException {
		// Rebuilds the index from all configured Apps, using their options and cached access
		// tokens.
		GitHubInstallationIndex installationIndex = openGlobalIndex(GitHubInstallationIndex.class);
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		AccessTokenIndex accessTokenIndex = openGlobalIndex(AccessTokenIndex.class);

		// Nothing is returned, so the outcome of a rebuild shows only in the log or in a thrown
		// exception.
		GitHubInstallationIndexSynchronizer.performFullInstallationIndexSynchronisation(optionIndex,
				installationIndex, accessTokenIndex, LOGGER);
	}

	/**
	 * After a wipe the index stays empty until it is rebuilt, for example through the POST
	 * endpoint.
	 */
	@DELETE
	@Operation(summary = "Clears the entire index", tags = {"Debugging"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void clearGitHubInstallationIndex() throws StorageException {
		// Clears the backing store directly by name, so this name has to match the store used by
		// the index.
		StorageUtils.clearStore(getGlobalStorageSystem().openStore("github-installations"));
	}
}
