package com.melnevo.index.ai.reviewagent;

import com.melnevo.core.ai.reviewagent.model.ReviewAgent;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.migration.version.EReviewAgentVersion;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

public final class ReviewAgentUtils {

	/**
	 * Inserts the default review agents shipped with the server into the versioned
	 * index, but only if an agent with the same id has not been inserted already.
	 * Each agent is inserted as user {@code [System]}.
	 *
	 * @param globalStorageSystem global storage to open the versioned index from;
	 *                            also passed on when loading the default agents
	 * @param logger              logger for insertion messages
	 */
	public static void insertDefaultReviewAgents(GlobalStorageSystem globalStorageSystem, Logger logger)
			throws StorageException {
		ReviewAgentVersionedIndex reviewAgentVersionedIndex = globalStorageSystem
				.openGlobalIndex(ReviewAgentVersionedIndex.class);
		for (ReviewAgent reviewAgent : DefaultReviewAgents.load(globalStorageSystem)) {
			// Only the id decides whether an agent already exists, so a shipped definition whose
			// content changed never overwrites an agent that was seeded earlier or edited by
			// users.
			if (reviewAgentVersionedIndex.getReviewAgentVersionHistory(reviewAgent.getRequiredId()) != null) {
				logger.info(
						"Default review agent '" + reviewAgent.getName() + "' (id " + reviewAgent.getRequiredId() +
								") already exists, skipping.");
				continue;
			}

			// Every seeded agent becomes a new version history authored by [System], with a fixed
			// change comment.
			reviewAgentVersionedIndex.addNewReviewAgentVersion(
					reviewAgent, "[System]", "Default Review Agent"
			);
			logger.info("Seeded default review agent '" + reviewAgent.getName() + "' (id " + reviewAgent.getRequiredId() + ").");
		}
	}

	/**
	 * Deserializes a review agent from its versioned JSON model, migrating older
	 * versions to the current one.
	 */
	public static ReviewAgent deserializeReviewAgent(
			byte[] versionedReviewAgentJson,
			@Nullable GlobalStorageSystem globalStorageSystem
	) throws MigrationException {
		return deserializeReviewAgent(StringUtils.bytesToString(versionedReviewAgentJson), globalStorageSystem);
	}

	/**
	 * String overload for {@link #deserializeReviewAgent(byte[], GlobalStorageSystem)},
	 * accepting an already-decoded string.
	 */
	public static ReviewAgent deserializeReviewAgent(
			String versionedReviewAgentJson,
			@Nullable GlobalStorageSystem globalStorageSystem
	) throws MigrationException {
		// The JSON is migrated from its stored version up to CURRENT_VERSION before it is mapped
		// to ReviewAgent; a failing migration surfaces as a MigrationException.
		return MelnevoVersionContainer.fromJson(versionedReviewAgentJson,
				EReviewAgentVersion.context(globalStorageSystem), ReviewAgent.class,
				EReviewAgentVersion.CURRENT_VERSION, "review agent");
	}

	/**
	 * Builds usage info for a single review agent by id from the versioned index:
	 * the current agent's name, the latest version number, and last-changed
	 * timestamp. The referenced-projects set is left empty for the caller to
	 * populate.
	 *
	 * @param agentId             the id of the review agent to look up
	 * @param versionedIndex      the versioned index to read from
	 * @param globalStorageSystem global storage used to resolve the current agent
	 * @return usage info carrying the resolved metadata, or with all metadata
	 *         {@code null} when no review agent with {@code agentId} exists
	 */
	public static ReviewAgentUsageInfoWithProjects buildUsageInfo(
			String agentId,
			ReviewAgentVersionedIndex versionedIndex,
			GlobalStorageSystem globalStorageSystem
	) throws StorageException {
		ReviewAgentVersionedIndex.ReviewAgentVersionHistory history =
				versionedIndex.getReviewAgentVersionHistory(agentId);
		if (history == null) {
			// An unknown id still yields an entry carrying null metadata, so projects that point
			// at a missing agent can still be reported.
			return new ReviewAgentUsageInfoWithProjects(agentId, null, null, null);
		}

		ReviewAgentVersionedIndex.ReviewAgentEditVersion latest = history.getLatestVersion();
		// The name is taken from the resolved current agent, while the version number and
		// timestamp come from the latest edit entry.
		String currentName = history.getCurrentReviewAgent(globalStorageSystem).getName();
		return new ReviewAgentUsageInfoWithProjects(
				agentId, currentName, latest.versionNumber(), latest.lastEdited()
		);
	}

	/**
	 * Returns a map of review agent IDs to the projects that refer to them. Note
	 * that the review agent metadata may be <code>null</code> if the agent does
	 * not exist, and projects the user may not view are left out of the project
	 * set and only flagged as missing.
	 */
	public static Map<String, ReviewAgentUsageInfoWithProjects> getProjectsByAgent(
			ProjectIndex projectIndex,
			@Nullable ServicePermissions permissions,
			IndexLayer indexLayer) throws StorageException {
		Map<String, ReviewAgentUsageInfoWithProjects> agentsUsedByProjects = new HashMap<>();

		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		ReviewAgentVersionedIndex versionedIndex =
				globalStorageSystem.openGlobalIndex(ReviewAgentVersionedIndex.class);

		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			addAgentUsageInfoForProject(
					projectInfo, permissions, indexLayer, versionedIndex, globalStorageSystem, agentsUsedByProjects
			);
		}

		return agentsUsedByProjects;
	}

	/**
	 * Records, for a single project, its review agent references into
	 * {@code agentsUsedByProjects}. The project itself is only added when the
	 * user has {@link EProjectPermission#VIEW} (or no permissions are given);
	 * otherwise the usage info is only flagged as having projects missing
	 * because of permissions. Projects being deleted are skipped.
	 */
	private static void addAgentUsageInfoForProject(
			ProjectInfo projectInfo,
			@Nullable ServicePermissions permissions,
			IndexLayer indexLayer,
			ReviewAgentVersionedIndex versionedIndex,
			GlobalStorageSystem globalStorageSystem,
			Map<String, ReviewAgentUsageInfoWithProjects> agentsUsedByProjects
	) throws StorageException {
		// Projects that are being deleted are skipped before their storage is opened.
		if (projectInfo.isDeleting()) {
			return;
		}

		ProjectStorageSystem projectStorageSystem =
				indexLayer.openProjectStorageSystem(projectInfo.getPrimaryPublicId());
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration =
				metaIndex.getValue(ProjectConfiguration.class);
		// A project without a stored configuration references no agents and contributes nothing.
		if (projectConfiguration == null) {
			return;
		}

		// A null permissions object means no filtering is applied, so every project counts as
		// visible.
		boolean userMayViewProject = permissions == null
				|| permissions.userHasProjectPermission(projectInfo.getInternalId(), EProjectPermission.VIEW);
		for (String agentId : projectConfiguration.getReviewAgentIds()) {
			// Usage info is built only once per agent id, on its first reference, so later
			// projects reuse the same object and the index is not read again.
			if (!agentsUsedByProjects.containsKey(agentId)) {
				agentsUsedByProjects.put(
						agentId, buildUsageInfo(agentId, versionedIndex, globalStorageSystem)
				);
			}
			ReviewAgentUsageInfoWithProjects usageInfo = agentsUsedByProjects.get(agentId);
			// The agent's entry is created even when the project is hidden, so the result still
			// shows that the agent is in use while the project id stays undisclosed.
			if (!userMayViewProject) {
				usageInfo.setProjectsMissingBecauseOfPermissions(true);
				continue;
			}
			usageInfo.addReferencedProject(projectInfo.getPrimaryPublicId());
		}
	}

	private ReviewAgentUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
