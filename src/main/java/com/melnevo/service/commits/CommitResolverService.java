/*
 * Resolves a commit given in the URL as an unresolved descriptor into a concrete CommitDescriptor,
 * for callers with view permission on the project. JAX-RS converts the path segment into an
 * UnresolvedCommitDescriptor before the method runs, and all resolution is delegated to
 * resolveExact from ApiBase.
 */
package com.melnevo.service.commits;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Service to resolve unresolved commit descriptions. */
@Path("api/projects/{project}/commit-resolver/{unresolvedCommit}")
public class CommitResolverService extends ApiBase {

	/** Returns a resolved commit Descriptor for a given commit input. */
	@GET
	@Operation(description = "Returns the a resolved commit Descriptor for the given commit descriptor string.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public CommitDescriptor resolveCommit(
			@PathParam("unresolvedCommit") @Parameter(description = "Commit for which the data should be provided.") UnresolvedCommitDescriptor unresolvedCommit)
			throws StorageException {
		// The descriptor is passed to resolveExact unchanged, and any StorageException from the
		// lookup propagates to the caller.
		return resolveExact(unresolvedCommit);
	}

}
