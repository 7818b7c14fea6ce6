package com.melnevo.index.requirements_tracing.merge_request;

import com.melnevo.core.user.User;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import com.melnevo.index.architecture.scope.ComponentNode;
import com.melnevo.index.query.QueryableEntityUtils.QueryContext;
import com.melnevo.index.query.StoredQueryIndex.EStoredQueryType;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.wia.MelnevoIssueId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Evaluates the spec item mappings (spec item queries) of the components of an architecture, giving the spec items
 * each component is mapped to.
 */
public class SpecItemMappingToIdsEvaluator {

	private static final Logger LOGGER = LogManager.getLogger();

	private final SpecItemHistoryIndex specItemHistoryIndex;

	private final GlobalStorageSystem globalStorageSystem;

	private final ProjectStorageSystem projectStorageSystem;

	private final @Nullable User user;

	private final String branchName;

	/** The IDs of the spec items matched by the mapping of each component, by component name. */
	private final Map<String, List<MelnevoIssueId>> componentToSpecItemIds = new HashMap<>();

	/**
	 * Constructor.
	 *
	 * @param user
	 *            the user for whom named queries and user-relative terms of the mappings are resolved
	 * @param branchName
	 *            the branch whose head the mappings are evaluated on
	 */
	public SpecItemMappingToIdsEvaluator(SpecItemHistoryIndex specItemHistoryIndex,
			GlobalStorageSystem globalStorageSystem, ProjectStorageSystem projectStorageSystem, @Nullable User user,
			String branchName) {
		this.specItemHistoryIndex = specItemHistoryIndex;
		this.globalStorageSystem = globalStorageSystem;
		this.projectStorageSystem = projectStorageSystem;
		this.user = user;
		this.branchName = branchName;
	}

	/**
	 * Evaluates the spec item mappings of all components of the architecture. A mapping that is not a valid query
	 * matches no spec items.
	 */
	public void evaluate(ArchitectureDefinition architecture) throws StorageException {
		QueryContext context = QueryContext.ofTimestamp(projectStorageSystem, globalStorageSystem, user,
				EStoredQueryType.SPEC_ITEM, System.currentTimeMillis(), branchName);
		for (ComponentNode component : architecture.getAllComponents()) {
			String mapping = component.getSpecItemMapping();
			if (StringUtils.isEmpty(mapping)) {
				continue;
			}
			try {
				componentToSpecItemIds.put(component.getName(), CollectionUtils.map(
						QueryEngine.selectIds(specItemHistoryIndex, mapping, context), MelnevoIssueId::fromInternalId));
			} catch (QueryParsingException | QueryCompilationException e) {
				LOGGER.warn("Invalid spec item mapping of component {}: {}", component.getName(), e.getMessage());
				componentToSpecItemIds.put(component.getName(), List.of());
			}
		}
	}

	/** Returns the IDs of the spec items matched by the mapping of each component, by component name. */
	public Map<String, List<MelnevoIssueId>> getComponentToSpecItemIds() {
		return componentToSpecItemIds;
	}
}
