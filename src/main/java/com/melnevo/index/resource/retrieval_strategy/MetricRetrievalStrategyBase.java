/*
 * Holds what all metric retrieval strategies share: the project and global storage systems, the
 * optional current user and the metric schema retriever, all set once in the constructor. Two
 * static helpers normalize paths and validate prefix lists for subclasses.
 */
package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.metrics.schema.IMetricSchemaRetriever;
import com.melnevo.core.user.User;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/** Base class for metric retrieval strategies. */
public class MetricRetrievalStrategyBase {

	protected final ProjectStorageSystem projectStorageSystem;

	protected final GlobalStorageSystem globalStorageSystem;

	/**
	 * May be null, so subclasses must handle a missing user.
	 */
	protected final @Nullable User currentUser;

	protected final IMetricSchemaRetriever schemaRetriever;

	public MetricRetrievalStrategyBase(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem,
			@Nullable User currentUser,
			IMetricSchemaRetriever schemaRetriever) {
		this.projectStorageSystem = projectStorageSystem;
		this.globalStorageSystem = globalStorageSystem;
		this.currentUser = currentUser;
		this.schemaRetriever = schemaRetriever;
	}

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Unifies path handling by stripping trailing slash.
	 */
	protected static String stripPath(UniformPath uniformPath) {
		// Removes a trailing slash, so "src/" becomes "src" and "/" becomes the empty string,
		// which subclasses treat as the root.
		return StringUtils
				.stripSuffix(uniformPath.toString(), "/");
	}

	protected static void ensureNotNullOrEmpty(List<String> uniformPathPrefixes) {
		// Logs first, then throws AssertionError; that is an Error, so a handler that catches
		// Exception will not catch it.
		if (uniformPathPrefixes == null || uniformPathPrefixes.isEmpty()) {
			LOGGER.error("No uniform path prefixes to retrieve metric entries provided");
			throw new AssertionError("The list of uniform path prefixes to obtain metric entries must not be empty.");
		}
	}
}
