/*
 * Finds composition violations for a list of commits by resolving each commit to a stored commit
 * and its revision, looking up the builds recorded for those revisions, and reading the scan
 * results of those builds. The violations are filtered by type, enriched with external properties
 * such as due date, and paired with the first matching ignore rule. Commit resolution must come
 * first, since its map supplies the revisions for the build lookup and the per-commit build
 * listing. The method returns early with empty lists when no commit resolves or no build is found.
 */
package com.melnevo.service.software_composition;

import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.external.properties.ExternalProperties;
import com.melnevo.index.external.properties.ExternalPropertiesIndex;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.sca.BuildScanResult;
import com.melnevo.index.repository.sca.CompositionExclusionRuleIndex;
import com.melnevo.index.repository.sca.CompositionViolation;
import com.melnevo.index.repository.sca.IgnoreViolationRule;
import com.melnevo.index.repository.sca.NameWithVersion;
import com.melnevo.index.repository.sca.ViolationWithProperties;
import com.melnevo.index.repository.sca.source.SoftwareCompositionSources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.jspecify.annotations.NonNull;

public class ViolationsForCommitLookup {

	private static final Logger LOGGER = LogManager.getLogger();
	private final SoftwareCompositionSources sources;
	private final ProjectStorageSystem projectStorageSystem;
	private final CompositionExclusionRuleIndex compositionExclusionRuleIndex;
	private final RepositoryLogIndex repositoryLogIndex;
	private final ExternalPropertiesIndex externalPropertiesIndex;
	private final CommitDescriptorIndex commitDescriptorIndex;
	/**
	 * Turns each caller-supplied unresolved commit into a commit descriptor before the index
	 * lookup in resolveCommitsToRevisions.
	 */
	private final CommitResolver commitResolver;

	public ViolationsForCommitLookup(SoftwareCompositionSources sources, ProjectStorageSystem projectStorageSystem,
									 CompositionExclusionRuleIndex compositionExclusionRuleIndex,
									 RepositoryLogIndex repositoryLogIndex,
									 ExternalPropertiesIndex externalPropertiesIndex,
									 CommitDescriptorIndex commitDescriptorIndex, CommitResolver commitResolver) {
		this.sources = sources;
		this.projectStorageSystem = projectStorageSystem;
		this.compositionExclusionRuleIndex = compositionExclusionRuleIndex;
		this.repositoryLogIndex = repositoryLogIndex;
		this.externalPropertiesIndex = externalPropertiesIndex;
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.commitResolver = commitResolver;
	}

	/**
	 * Looks up composition analysis (CA) violations for the given commits.
	 *
	 * @param unresolvedCommits  the commits to look up
	 * @param violationTypeFilter a filter to allow only different types of (non-) violations
	 */
	public ViolationsForCommitResponse find(List<UnresolvedCommitDescriptor> unresolvedCommits,
											Predicate<CompositionViolation> violationTypeFilter) throws StorageException {
		// Iteration order of this map follows the input order, so resolvedCommits and
		// buildsPerCommit list commits in the order they were requested, minus any that could not
		// be resolved.
		Map<CommitDescriptor, String> commitToRevision = resolveCommitsToRevisions(unresolvedCommits);
		List<CommitDescriptor> resolvedCommits = new ArrayList<>(commitToRevision.keySet());

		if (commitToRevision.isEmpty()) {
			return new ViolationsForCommitResponse(resolvedCommits, Collections.emptyList(), Collections.emptyList(),
					Collections.emptyList());
		}

		// Revisions are deduplicated through a HashSet so each one is queried once; for example,
		// three commits sharing two revisions produce a two-element list.
		SetMap<String, NameWithVersion> buildsForRevisions = sources.getBuildsForRevisions(projectStorageSystem,
				new ArrayList<>(new HashSet<>(commitToRevision.values())));
		List<NameWithVersion> allBuilds = new ArrayList<>(buildsForRevisions.getValues());
		// Built before the empty-builds check so that response still shows every resolved commit,
		// each with an empty build list.
		List<BuildsForCommit> buildsPerCommit = buildPerCommitMapping(commitToRevision, buildsForRevisions);
		if (allBuilds.isEmpty()) {
			return new ViolationsForCommitResponse(resolvedCommits, Collections.emptyList(), Collections.emptyList(),
					buildsPerCommit);
		}

		List<BuildScanResult> scanResults = sources.getScanResultsForBuilds(projectStorageSystem, allBuilds);
		// The type filter runs before enrichment, so external properties are fetched only for
		// violations that survive the filter.
		List<ViolationWithProperties> allViolations =
				enrichViolationsWithProperties(scanResults.stream().flatMap(scanResult ->
										scanResult.violations().stream()).filter(violationTypeFilter).toList(),
						externalPropertiesIndex);
		List<ViolationWithIgnoreRule> violationsWithIgnoreRule =
				matchViolationsToIgnoreRules(allViolations, compositionExclusionRuleIndex);
		return new ViolationsForCommitResponse(resolvedCommits, violationsWithIgnoreRule, allBuilds, buildsPerCommit);
	}

	private Map<CommitDescriptor, String> resolveCommitsToRevisions(List<UnresolvedCommitDescriptor> unresolvedCommits)
			throws StorageException {
		Map<CommitDescriptor, String> commitToRevision = new LinkedHashMap<>();
		for (UnresolvedCommitDescriptor unresolvedCommit : unresolvedCommits) {
			CommitDescriptor commit = commitResolver.resolve(unresolvedCommit);
			// The resolved commit is replaced by the index's first actual commit at or before it;
			// when there is none, the input commit is skipped and only logged at debug level.
			Optional<CommitDescriptor> actualCommit = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(commit, 0L);
			if (actualCommit.isEmpty()) {
				LOGGER.debug("Could not find commit at {}", unresolvedCommit);
				continue;
			}
			RepositoryLogEntryAggregate logEntry = repositoryLogIndex.getEntry(actualCommit.get());
			// A commit without a repository log entry has no revision, so it is left out of the
			// result instead of failing the lookup.
			if (logEntry == null) {
				LOGGER.debug("Could not find log entry for {}", actualCommit);
				continue;
			}
			// If two inputs map to the same actual commit, the second put keeps the key's original
			// position and stores the same revision again, so the commit appears once.
			commitToRevision.put(actualCommit.get(), logEntry.getRevision());
		}
		return commitToRevision;
	}

	private static List<BuildsForCommit> buildPerCommitMapping(Map<CommitDescriptor, String> commitToRevision,
															   SetMap<String, NameWithVersion> buildsForRevisions) {
		List<BuildsForCommit> buildsPerCommit = new ArrayList<>();
		for (Map.Entry<CommitDescriptor, String> entry : commitToRevision.entrySet()) {
			// A revision with no recorded builds yields null here, which becomes an empty list so
			// every commit still gets an entry.
			Set<NameWithVersion> builds = buildsForRevisions.getCollection(entry.getValue());
			buildsPerCommit.add(new BuildsForCommit(entry.getKey(),
					builds != null ? new ArrayList<>(builds) : Collections.emptyList()));
		}
		return buildsPerCommit;
	}

	private static List<ViolationWithIgnoreRule> matchViolationsToIgnoreRules(
			List<ViolationWithProperties> violations, CompositionExclusionRuleIndex compositionExclusionRuleIndex) throws StorageException {
		// Rules are read once and reused for every violation rather than queried per violation.
		List<IgnoreViolationRule> ignoreRules = compositionExclusionRuleIndex.getExclusionRules();
		List<ViolationWithIgnoreRule> result = new ArrayList<>();
		for (ViolationWithProperties violation : violations) {
			// The ignore rule is null when no rule matches, which marks the violation as not
			// ignored.
			result.add(new ViolationWithIgnoreRule(violation,
					SoftwareCompositionService.firstMatchingRule(violation.violation(), ignoreRules).orElse(null)));
		}
		return result;
	}

	public static List<ViolationWithProperties> enrichViolationsWithProperties(List<CompositionViolation> violations,
																			   ExternalPropertiesIndex externalPropertiesIndex) throws StorageException {
		// Ids are collected into a set so duplicate violations cause a single batched lookup per
		// id.
		Set<String> violationIds = violations.stream().map(CompositionViolation::getId).collect(Collectors.toSet());
		Map<String, ExternalProperties> externalPropertiesById =
				externalPropertiesIndex.getViolationProperties(violationIds);

		return violations.stream().map(violation -> {
			// This relies on the index returning an entry for every requested id, since the due
			// date and generic properties are read from it directly.
			ExternalProperties properties = externalPropertiesById.get(violation.getId());
			return new ViolationWithProperties(violation, properties.dueDate(), properties.genericProperties());
		}).toList();
	}

	/**
	 * Pluggable strategy for resolving a commit; implementations must return a non-null descriptor
	 * and may throw StorageException, which propagates out of find.
	 */
	@FunctionalInterface
	public interface CommitResolver {
		@NonNull
		CommitDescriptor resolve(UnresolvedCommitDescriptor unresolvedCommit) throws StorageException;
	}
}
