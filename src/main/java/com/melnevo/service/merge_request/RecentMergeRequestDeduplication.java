package com.melnevo.service.merge_request;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utilities to deduplicate recent merge requests that are reported through multiple connectors matching the same
 * repository path, ranked by connector tier.
 */
final class RecentMergeRequestDeduplication {

	/**
	 * Utility class holding only static methods. Instantiation always throws.
	 */
	private RecentMergeRequestDeduplication() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * For each {@link MergeRequestIdentifier} at most one entry should be returned, to prevent duplicates when multiple
	 * connectors match (directly or wildcard) the same repository path.
	 * <p>
	 * For each merge request with identical {@link MergeRequestIdentifier}, the one with the highest {@link
	 * #connectorTier tier} wins. Ties: the entry with the case-insensitively smallest project name wins.
	 */
	static Collection<RankedMergeRequest> deduplicateByIdentifier(List<RankedMergeRequest> ranked) {
		// LinkedHashMap keeps the first-seen order of identifiers from the input list. The merge
		// function is only called for an identifier that appears more than once.
		Map<MergeRequestIdentifier, RankedMergeRequest> bestPerMergeRequest = ranked.stream()
				.collect(Collectors.toMap(r -> r.entry().getMergeRequest().identifier,
						Function.identity(),
						RecentMergeRequestDeduplication::pickBetter,
						LinkedHashMap::new
				));

		return bestPerMergeRequest.values();
	}

	private static RankedMergeRequest pickBetter(RankedMergeRequest a, RankedMergeRequest b) {
		// A higher tier always wins regardless of project name. For example, tier 3 beats tier 2.
		if (a.tier != b.tier) {
			return a.tier > b.tier ? a : b;
		}
		// For equal tiers the case-insensitively smaller project name wins, and on a full tie a is
		// kept. For example, "alpha" beats "Beta", and "Proj" against "proj" keeps a.
		return a.entry
				.getProjectName()
				.compareToIgnoreCase(b.entry
						.getProjectName()) <= 0 ? a : b;
	}

	/**
	 * Finds the voting-supporting connector with the highest {@link #connectorTier tier} among the given list (that
	 * match the given repository path).
	 */
	static Optional<ConnectorConfiguration> findHighestTierMatchingConnector(
			String repositoryPath, List<ConnectorConfiguration> voteSupportingConnectors) {
		// Returns empty when no connector matches the path. Among equal tiers, which connector is
		// chosen is not specified by Stream.max.
		return voteSupportingConnectors.stream()
				.filter(connector -> VotingConnectorUtils.connectorMatchesRepositoryPath(connector, repositoryPath))
				.max(Comparator.comparingInt(RecentMergeRequestDeduplication::connectorTier));
	}

	/**
	 * Ranks a connector for deduplication decisions. Higher tiers take precedence when multiple connectors share an
	 * identical {@link MergeRequestIdentifier}:
	 * <ol>
	 *     <li>3 = any voting enabled</li>
	 *     <li>2 = any integration enabled</li>
	 *     <li>1 = otherwise</li>
	 * </ol>
	 */
	static int connectorTier(ConnectorConfiguration connector) {
		// Voting is checked before integration, so a connector with both enabled ranks 3.
		if (CcpIntegrationFeatureEnablements.isAnyVotingEnabled(connector)) {
			return 3;
		}
		if (CcpIntegrationFeatureEnablements.isAnyIntegrationEnabled(connector)) {
			return 2;
		}
		return 1;
	}

	record RankedMergeRequest(GlobalUserRecentMergeRequestsService.ExtendedMergeRequestWithProjectAndRole entry, int tier) {
	}
}
