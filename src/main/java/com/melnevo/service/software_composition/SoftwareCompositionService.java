/*
 * Serves the software composition violations found for the builds of given commits. The endpoint
 * returns an empty response early when there is nothing to look up or no composition tool
 * connector is configured. Otherwise it builds a ViolationsForCommitLookup from the project's
 * storage system, its exclusion rule, repository log, external properties and commit descriptor
 * indexes, and the exact commit resolver, then delegates the search to it. The static helpers are
 * shared checks: whether any connector belongs to a composition tool, and which exclusion rule
 * applies first to a violation.
 */
package com.melnevo.service.software_composition;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ESoftwareCompositionAnalysisTool;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.properties.ExternalPropertiesIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.sca.CompositionExclusionRuleIndex;
import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.repository.sca.IgnoreViolationRule;
import com.melnevo.index.repository.sca.source.SoftwareCompositionSources;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

/**
 * Provides the violations (security, license and operational risk) found by the software composition analysis tools
 * for the builds of commits, with the exclusion rules that hide them.
 */
@Path("api/projects/{project}/software-composition")
public class SoftwareCompositionService extends ApiBase {

	/** Returns the violations of the builds made from the revisions of the given commits. */
	@GET
	@Path("violations")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get software composition violations for commits",
			description = "Returns the violations of the builds made from the given commits, with their matching "
					+ "exclusion rules.", tags = "Software Composition Analysis")
	public ViolationsForCommitResponse getViolationsForCommits(
			@Parameter(description = "The commits") @QueryParam("t") List<UnresolvedCommitDescriptor> commits)
			throws StorageException {
		// The null and empty checks come first, so the project configuration is read only when
		// there are commits to look up.
		if (commits == null || commits.isEmpty() || hasNoSoftwareCompositionToolConnected(getProjectStorageSystem())) {
			return ViolationsForCommitResponse.empty();
		}
		// resolveExact is passed as the resolver that the lookup applies to the unresolved commit
		// descriptors from the query.
		ViolationsForCommitLookup lookup = new ViolationsForCommitLookup(new SoftwareCompositionSources(),
				getProjectStorageSystem(), openProjectIndex(CompositionExclusionRuleIndex.class, null),
				openProjectIndex(RepositoryLogIndex.class, null), openProjectIndex(ExternalPropertiesIndex.class, null),
				openCommitDescriptorIndex(), this::resolveExact);
		// The predicate accepts every violation, so this endpoint drops none of them itself.
		return lookup.find(commits, violation -> true);
	}

	/** Returns the first of the rules that matches the violation. */
	public static Optional<IgnoreViolationRule> firstMatchingRule(CompositionViolation violation,
			List<IgnoreViolationRule> rules) {
		// Rule order decides the result: if rules A and B both match, A is returned; an empty list
		// or no match gives an empty optional.
		return rules.stream().filter(rule -> rule.matches(violation)).findFirst();
	}

	/** Returns whether the project has no connector of a software composition analysis tool. */
	public static boolean hasNoSoftwareCompositionToolConnected(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem,
				false);
		for (ConnectorConfiguration connector : configuration.getConnectors()) {
			for (ESoftwareCompositionAnalysisTool tool : ESoftwareCompositionAnalysisTool.values()) {
				// A connector counts if its type equals either the readable name or the constant
				// name of any tool, so both spellings are recognised; the comparison is
				// case-sensitive.
				if (tool.getReadableName().equals(connector.getType()) || tool.name().equals(connector.getType())) {
					return false;
				}
			}
		}
		// Also reached when the project has no connectors at all.
		return true;
	}
}
