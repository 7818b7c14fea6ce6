package com.melnevo.index.ai.reviewagent;

import com.melnevo.core.ai.reviewagent.model.ReviewAgent;
import com.melnevo.core.migration.MigrationException;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Loads the default Review Agent
 * definitions shipped with the Melnevo server (one
 * {@code *.tsreviewagent} JSON file each, in {@code review-agents/}).
 *
 * <h2>Seeding consumes this output</h2>
 * {@link ReviewAgentUtils#insertDefaultReviewAgents}
 * turns the agents returned by {@link #load} into version-history entries of the
 * versioned index.
 *
 * <h2>Error handling</h2>
 * A single malformed resource must not prevent the other agents from loading, so
 * {@link #load} catches per-agent failures, logs them, and skips the broken agent.
 */
@NullMarked
public final class DefaultReviewAgents {

	/** Folder (classpath-relative) holding the default {@code *.tsreviewagent} JSON files. */
	private static final String RESOURCE_DIRECTORY = "review-agents";

	private static final Logger LOGGER = LogManager.getLogger(DefaultReviewAgents.class);

	/**
	 * Loads all default review agents shipped with the server, in deterministic
	 * ({@linkplain CollectionUtils#sort sorted resource}) order, skipping
	 * any file that cannot be read or deserialized or that has no id.
	 *
	 * @param globalStorageSystem optional storage system passed on to the
	 *                            deserialization
	 */
	public static List<ReviewAgent> load(@Nullable GlobalStorageSystem globalStorageSystem) {
		// Agents are collected in sorted resource order, so seeding and any listing built from
		// this result stay stable across server starts and class-path layouts.
		List<ReviewAgent> agents = new ArrayList<>();
		for (Resource resource : CollectionUtils
				.sort(ResourceUtils.listResourcesRecursively(DefaultReviewAgents.class, RESOURCE_DIRECTORY))) {
			// Only files ending in tsreviewagent are agent definitions; any other file that sits
			// in the folder is ignored rather than reported as broken.
			if (!resource.hasExtension("tsreviewagent")) {
				continue;
			}
			ReviewAgent agent = loadAgent(resource, globalStorageSystem);
			if (agent != null) {
				agents.add(agent);
			}
		}
		return agents;
	}

	/** Returns the deserialized agent, or {@code null} after logging if it is unusable. */
	private static @Nullable ReviewAgent loadAgent(Resource resource, @Nullable GlobalStorageSystem globalStorageSystem) {
		try {
			ReviewAgent agent = ReviewAgentUtils.deserializeReviewAgent(resource.getAsByteArray(), globalStorageSystem);
			// An agent without an id cannot be looked up or deduplicated in the versioned index
			// during seeding, so it is dropped here.
			if (agent.getId() == null) {
				LOGGER.error("The default review agent in resource '{}' has no id. Skipping it.", resource.getName());
				return null;
			}
			return agent;
		} catch (MigrationException | RuntimeException e) {
			LOGGER.error("Failed to load the default review agent in resource '{}'. Skipping it.", resource.getName(),
					e);
			return null;
		}
	}

	private DefaultReviewAgents() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
