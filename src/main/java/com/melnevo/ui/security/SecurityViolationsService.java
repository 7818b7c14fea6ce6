/*
 * Looks up software composition violations for one or more commits and keeps only those that count
 * as security violations. The handler returns an empty response early when no commits are given or
 * no composition tool is connected. Otherwise it builds a lookup over the project's exclusion
 * rule, repository log, external properties and commit descriptor indexes. Commits are resolved
 * through this service's exact resolution, and the lookup applies the security predicate.
 */
package com.melnevo.ui.security;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.properties.ExternalPropertiesIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.repository.sca.CompositionExclusionRuleIndex;
import com.melnevo.index.repository.sca.source.SoftwareCompositionSources;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.software_composition.SoftwareCompositionService;
import com.melnevo.service.software_composition.ViolationsForCommitLookup;
import com.melnevo.service.software_composition.ViolationsForCommitResponse;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Finds Xray violations of type {@code security} for the given commits. The commits are resolved exactly and the
 * lookup returns the security violations together with their matching ignore rules.
 */
@Path("api/projects/{project}/security/violations/for-commit")
public class SecurityViolationsService extends ApiBase {

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(operationId = "getSecurityViolationsForCommit",
			summary = "Get security violations for the given commits",
			description = "Resolves the given commits, finds builds mapped to their revisions, and returns Xray "
					+ "violations of type 'security' with their matching ignore rules. License and "
					+ "operational-risk violations are excluded.",
			tags = {"Security Analysis"})
	@SuppressWarnings("resource")
	public ViolationsForCommitResponse getSecurityViolationsForCommit(
			@QueryParam("t") List<UnresolvedCommitDescriptor> unresolvedCommits) throws StorageException {
		// Checking these cases first avoids opening any index when there is nothing to resolve or
		// no tool data to read.
		if (unresolvedCommits == null || unresolvedCommits.isEmpty()
				|| SoftwareCompositionService.hasNoSoftwareCompositionToolConnected(getProjectStorageSystem())) {
			return ViolationsForCommitResponse.empty();
		}

		// The lookup receives the resolver as a method reference, so each requested commit is
		// resolved exactly rather than to a nearby one.
		var lookup = new ViolationsForCommitLookup(new SoftwareCompositionSources(), getProjectStorageSystem(),
				openProjectIndex(CompositionExclusionRuleIndex.class, null),
				openProjectIndex(RepositoryLogIndex.class, null),
				openProjectIndex(ExternalPropertiesIndex.class, null),
				openCommitDescriptorIndex(),
				this::resolveExact
		);
		// The predicate is applied inside the lookup, which leaves license and operational-risk
		// violations out of the response.
		return lookup.find(unresolvedCommits, CompositionViolation::isSecurityViolation);
	}
}
