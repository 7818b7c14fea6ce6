/*
 * Serves the fully built Kubernetes manifest stored for a path at a given commit. The commit is
 * turned into a history access option, the manifest index is opened at that point in history, and
 * the path is looked up there. A hit is wrapped in a formatted token element for the response. A
 * miss returns null, which the operation documents as a 204 response.
 */
package com.melnevo.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import com.melnevo.index.resource.KubernetesManifestIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/**
 * Provides access to full Kubernetes manifests, i.e. with helm charts and kustomize
 * resources already built. Returns an empty response when no full manifest is available for the given uniform path.
 */
@Path("api/projects/{project}/kubernetes-manifest/{uniformPath: .*}")
public class KubernetesManifestService extends ApiBase {

	/**
	 * uniformPath is bound as a raw String from the greedy ".*" template segment, so it may
	 * contain slashes, and it is handed to the index without being turned into a UniformPath.
	 */
	@GET
	@Operation(summary = "Get full Kubernetes manifest", description = "Returns the content of the full Kubernetes manifest which is built from the"
			+ " given Helm chart or Kustomization. Returns null in case no full manifest is available for the given uniform path, e.g."
			+ " a non-root Kustomization.", tags = "Source Code", responses = @ApiResponse(responseCode = "204", description = "The uniform path is not available."))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public @Nullable FormattedTokenElementInfo getKubernetesManifest(
			@PathParam("uniformPath") String uniformPath,
			@QueryParam("t") @Parameter(description = "Commit for which the data should be provided.")
			UnresolvedCommitDescriptor commit)
			throws StorageException {
		// This option fixes which historic state the index below is read from, so the lookup
		// reflects the requested commit.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		KubernetesManifestIndex kubernetesManifestIndex =
				openProjectIndex(KubernetesManifestIndex.class, historyAccessOption);
		TokenElementInfo value = kubernetesManifestIndex.getKubernetesManifest(uniformPath);
		// No full manifest is stored for this path at that commit, for example for a non-root
		// Kustomization.
		if (value == null) {
			// Returning null instead of throwing gives the empty 204 response that the operation
			// documents.
			return null;
		}
		// The manifest's token info is wrapped for the response, with an empty set as the
		// constructor's second argument.
		return new FormattedTokenElementInfo(value, CollectionUtils.emptySet());
	}

}
