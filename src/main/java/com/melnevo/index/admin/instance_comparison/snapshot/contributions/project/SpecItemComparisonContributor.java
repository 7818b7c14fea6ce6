/*
 * Builds the spec item contribution from three parts: a hash entry per spec item, a sorted
 * comma-joined list of additional field columns, and the metric values of the spec item root. Spec
 * items are read at the end timestamp from each branch that SpecItemIndex derives from the
 * snapshot branch and the project configuration. The metrics come from a separate read at the end
 * timestamp on the snapshot branch.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.resource.ContainerInfo;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.wia.SpecItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Collects the spec items of the project (from the branches of its requirements management connectors) as hashes of
 * their fields, the names and types of their additional fields, and the metrics of all spec items.
 */
public class SpecItemComparisonContributor extends ProjectComparisonContributorBase {

	/** The name of this contributor. */
	public static final String CONTRIBUTOR_NAME = "Spec Items";

	/** Constructor. */
	public SpecItemComparisonContributor(IComparisonContributorContext.ProjectContext context) {
		super(context);
	}

	@Override
	public SpecItemComparisonContribution createComparisonInput() throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = getProjectStorageSystem();
		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(context.internalProjectId(),
				context.indexLayer());
		List<HashEntry> hashes = new ArrayList<>();
		// A sorted set drops columns repeated across items and fixes their order, so the joined
		// string does not depend on read order.
		TreeSet<String> knownColumns = new TreeSet<>();
		// Every branch is read at the same end timestamp, and items from all branches go into one
		// list without merging equal ids.
		for (String branch : SpecItemIndex.getPossibleSpecItemBranches(getBranchName(), projectConfiguration)) {
			for (SpecItem specItem : projectStorageSystem
					.openProjectIndex(SpecItemIndex.class,
							HistoryAccessOption.readTimestamp(branch, context.endTimestamp()))
					.getAllIssues()) {
				hashes.add(new HashEntry(specItem.getId().getInternalId(),
						ContainerInfo.calculateContentDigest(String.join("\n", String.valueOf(specItem.getSubject()),
								String.valueOf(specItem.getDescription()), String.valueOf(specItem.getStatus()),
								String.valueOf(specItem.getAuthor()), String.valueOf(specItem.getAssignee()),
								specItem.getHumanReadableType())),
						ContainerInfo.calculateContentDigest(specItem.getAdditionalFieldNames() + "="
								+ specItem.getAdditionalFieldValues())));
				List<String> types = specItem.getAdditionalFieldTypes();
				// There may be fewer types than names; a name without a type gets empty
				// parentheses, for example Priority becomes Priority ().
				for (int i = 0; i < specItem.getAdditionalFieldNames().size(); i++) {
					knownColumns.add(specItem.getAdditionalFieldNames().get(i) + " (" + (i < types.size()
							? types.get(i) : "") + ")");
				}
			}
		}
		return new SpecItemComparisonContribution(CONTRIBUTOR_NAME, getProject(), String.join(", ", knownColumns),
				hashes, getSpecItemMetrics(projectStorageSystem));
	}

	/** The metrics of all spec items, by metric name. */
	private Map<String, Object> getSpecItemMetrics(CommitResolvingStorageSystem projectStorageSystem)
			throws StorageException {
		// Metrics are read at the root of the spec item path type, not at the code root.
		UniformPath specItemRoot = UniformPath.root(UniformPath.EType.SPEC_ITEM);
		IMetricRetrievalStrategy strategy = MetricRetrievalStrategyFactory.getStrategy(specItemRoot,
				projectStorageSystem, context.indexLayer().openGlobalStorageSystem(), null);
		HistoryAccessOption historyAccessOption = readAtEnd();
		MetricDirectorySchema schema = strategy.getMetricDirectorySchema(historyAccessOption);
		MetricDirectoryEntry entry = strategy.getMetricDirectoryEntry(specItemRoot, historyAccessOption);
		Map<String, Object> metrics = new HashMap<>();
		// Without an entry the map stays empty; otherwise each schema column name maps to the
		// value at its position, which may be null.
		if (entry != null) {
			for (int i = 0; i < schema.size(); i++) {
				metrics.put(schema.getEntry(i).getName(), entry.getValueWithoutNullAssert(i));
			}
		}
		return metrics;
	}

	/**
	 * The hashes of the fields of a spec item.
	 *
	 * @param specItemId           the id of the spec item
	 * @param firstClassFieldHash  the hash of its primary fields (subject, description, status, ...)
	 * @param additionalFieldsHash the hash of its additional fields
	 */
	@IndexValueClass
	public record HashEntry(@JsonProperty String specItemId, @JsonProperty String firstClassFieldHash,
			@JsonProperty String additionalFieldsHash) implements Serializable {

		private static final long serialVersionUID = 1L;
	}
}
