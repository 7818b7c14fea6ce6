/*
 * Groups two REST resources for remote finding tracking: a per-project status endpoint that only
 * reads, and an administrative endpoint that writes one lookup URL into every project. Both wrap a
 * project's RemoteTrackingStateIndex in a RemoteTrackingCircuitBreaker, which reads or resets
 * breaker state kept in that index. Status combines the server-wide "findings.remote-tracking"
 * option, deciding enabled, with the URL and breaker state stored per project.
 */
package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.findings.RemoteFindingsTrackingServerOption;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.tracking.RemoteTrackingCircuitBreaker;
import com.melnevo.index.tracking.index.RemoteTrackingStateIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/** Remote finding tracking configuration endpoints (project + global). */
public class RemoteTrackingConfigurationService {

	/**
	 * Returns the status of the remote finding tracking configuration for a
	 * project.
	 */
	@Path("api/projects/{project}/remote-tracking")
	public static class ProjectRemoteTrackingService extends ApiBase {

		@GET
		@Path("status")
		@RequiresProjectPermission(EProjectPermission.VIEW)
		@Operation(summary = "Get remote finding tracking status", description = "Returns whether remote tracking is enabled, the remote tracking URL, circuit breaker state, and whether a Bloom filter has been fetched.", tags = { "Findings" })
		public RemoteTrackingStatus getRemoteTrackingStatus() throws StorageException {
			RemoteTrackingStateIndex stateIndex = openProjectIndex(RemoteTrackingStateIndex.class, null);
			RemoteTrackingCircuitBreaker breaker = new RemoteTrackingCircuitBreaker(stateIndex);
			// The URL is read from the project's state index, so it shows what the global PUT
			// endpoint last wrote there, if anything.
			Optional<URI> findingLookupURL = stateIndex.getFindingLookupURL();

			OptionalLong openedAt = breaker.openedAtEpochMillis();

			RemoteFindingsTrackingServerOption serverOption = ServerOptionRegistry.getInstance().getServerOption(
					"findings.remote-tracking", RemoteFindingsTrackingServerOption.class,
					openGlobalIndex(ServerOptionIndex.class));
			// A missing server option counts as disabled, so status never fails just because the
			// option was never set.
			boolean isEnabled = serverOption != null && serverOption.enabled;

			// Absent values become JSON nulls: no stored URL gives a null findingLookupURL, and a
			// breaker without an opening time gives a null circuitBreakerOpenedAtEpochMillis.
			return new RemoteTrackingStatus(isEnabled, findingLookupURL.map(URI::toASCIIString).orElse(null),
					openedAt.isPresent() ? openedAt.getAsLong() : null, breaker.isOpen());
		}
	}

	/**
	 * Sets the remote finding lookup URL for all projects on the server.
	 */
	@Path("api/remote-tracking")
	public static class GlobalRemoteTrackingService extends ApiBase {

		private static final Logger LOGGER = LogManager.getLogger();

		@PUT
		@Path("url")
		@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
		@Operation(summary = "Set remote finding tracking URL for all projects", description = "Updates the remote finding lookup URL for all projects and resets their circuit breaker and cached Bloom filter.", tags = { "Findings" })
		public void setRemoteTrackingUrl(String url) throws StorageException {
			URI uri;
			try {
				// java.net.URI checks syntax only, so relative strings such as "abc" are accepted;
				// only malformed input leads to the 400 response below.
				uri = new URI(url);
			} catch (URISyntaxException e) {
				throw new BadRequestException("Invalid URL: " + url, e);
			}

			// Covers every project known to the global project index, not only those the caller
			// can view.
			ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
			List<InternalProjectId> projectIds = projectIndex.getAllInternalProjectIds();
			for (InternalProjectId projectId : projectIds) {
				// There is no project path parameter here, so each project's storage system is
				// opened by its internal id.
				RemoteTrackingStateIndex stateIndex = getIndexLayer().openProjectStorageSystem(projectId)
						.openProjectIndex(RemoteTrackingStateIndex.class, null);
				stateIndex.setFindingLookupURL(uri);
				// Resetting after the new URL is stored keeps breaker state gathered against the
				// previous URL from blocking the new one.
				new RemoteTrackingCircuitBreaker(stateIndex).reset();
			}
			// The count is the number of projects updated, which equals all projects in the index.
			LOGGER.info("Updated remote tracking URL to {} for {} projects", uri, projectIds.size());
		}
	}

	/** Status of the remote finding tracking configuration for a project. */
	public record RemoteTrackingStatus(@JsonProperty boolean enabled,
									   @JsonProperty String findingLookupURL,
									   @JsonProperty @Nullable Long circuitBreakerOpenedAtEpochMillis,
									   @JsonProperty boolean circuitBreakerOpen) {
	}
}
