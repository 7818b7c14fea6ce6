package org.solmerio.engine.service.resource;

import com.melnevo.index.resource.ResourceServiceUtils;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.melnevo.index.issues.IssueMetricIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import com.melnevo.core.rest.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * HTTP service providing access to resource metrics. Valid accesses are:
 * <ol>
 * <li><code>/metrics/[element-path]</code>: returns the metrics for the given element</li>
 * <li><code>/metrics/[element-path]?recursive=true</code>: returns the metrics of all elements in the subtree,
 * including the root element</li>
 * <li><code>/metrics/[element-path]?t=[timestamp]</code>: specifies a point in time to access</li>
 * <li><code>/metrics/[element-path]?t=[branch name]:[timestamp]</code>: specifies a point in time to access within a
 * branch</li>
 * </ol>
 */
@ASolmeRioService(id = "metrics", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the metric values for a resource or a resource sub-tree.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "MetricDirectoryEntry or List<MetricDirectoryEntry>", description = "Returns the metric values for the resource provided after the "
		+ "slash. For recursive queries, returns a list with all metric values of resources found in the sub-tree. The "
		+ "returned metrics are to be interpreted with respect to a schema, which can be queried using an explicit "
		+ "parameter.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "recursive", description = "If this parameter is set to 'true', the query is recursive and results for "
				+ "all elements in the sub-tree are returned."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class ElementMetricService extends AnalysisAwareQueryBasedCachingService {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();

		// A trailing slash is removed so that "a/b/" and "a/b" look up the same entry; the root
		// becomes the empty string.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		boolean recursive = query.getBooleanParameter("recursive");
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);

		// recursive queries get a collection of metric entries
		if (recursive) {
			MetricDirectoryIndex index = ResourceServiceUtils.openMetricDirectoryIndex(uniformPath,
					getProjectStorageSystem(), historyAccessOption);
			// Prefix matching returns the element itself plus its whole subtree.
			List<MetricDirectoryEntry> entries = index.getMetricDirectoryEntriesForUniformPathPrefixes(List.of(uniformPath));
			if (entries.isEmpty()) {
				return serializeObjectToHttp(Collections.emptyList(), query);
			}
			// Only the first entry's value count is checked; all entries are assumed to share that
			// count.
			adjustSchemaInEntries(entries, uniformPath);
			return serializeObjectToHttp(entries, query);
		}

		// Issue metric paths are answered from the issue metric query at the given time or now,
		// not from the metric directory.
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			return serializeObjectToHttp(IssueMetricQueryUtils.getIssueMetricEntry(uniformPath,
					historyAccessOption.getTimestampOrNow(), getProjectStorageSystem(), getGlobalStorageSystem(),
					getUser()), query);
		}

		// all other queries get the entity for the given path
		MetricDirectoryEntry entry = getDirectMetricDirectoryEntry(uniformPath, historyAccessOption);

		if (entry == null) {
			// A path with no entry at the requested time is checked against the head of the
			// default branch to tell "no data yet" apart from "no such path".
			MetricDirectoryEntry latestEntry = getDirectMetricDirectoryEntry(uniformPath, readDefaultBranchHead());

			if (latestEntry == null) {
				// if there is no "latest" entry, then the path really is invalid
				throw new BadRequestException("Path not found: " + uniformPath);
			}
			// The path exists at the head, so an empty entry is returned instead of an error.
			entry = createEmptyMetricDirectoryEntry(uniformPath);
		}

		removeArtificialPaths(uniformPath, entry);
		return serializeObjectToHttp(entry, query);
	}

	/**
	 * The artificial architecture path should not show up as a child of the root element, since it would otherwise
	 * leak into the UI. This method removes the corresponding child.
	 */
	private static void removeArtificialPaths(String uniformPath, MetricDirectoryEntry entry) {
		// Only the root can have the architecture child, so other paths are left unchanged.
		if (uniformPath.isEmpty()) {
			entry.removeChild("-architectures-");
		}
	}

	/** Bring all requested metric entries up to date with the schema of the element with the given path */
	private void adjustSchemaInEntries(List<MetricDirectoryEntry> entries, String uniformPath) throws StorageException {
		MetricDirectorySchema schema = ResourceServiceUtils.getMetricDirectorySchema(uniformPath,
				getProjectStorageSystem());
		Object[] values = entries.get(0).getValues();

		// Entries with as many values as the schema, or more, are left untouched; only shorter
		// ones get padding.
		if (values.length < schema.getEntries().size()) {
			Object[] newValues = calculateDeltaToSchema(schema, values);
			for (MetricDirectoryEntry entry : entries) {
				updateEntry(newValues, entry);
			}
		}
	}

	/** Calculates the values that are needed to adjust the file to the schema */
	private static Object[] calculateDeltaToSchema(MetricDirectorySchema schema, Object[] values) {

		// The gap is filled from the end of the schema. Example: 5 schema entries and 3 values
		// give 2 defaults, taken from schema positions 3 and 4.
		Object[] newValues = new Object[schema.getEntries().size() - values.length];
		for (int i = 0; i < newValues.length; i++) {
			newValues[i] = schema.getEntry(values.length + i).getValueType().getDefaultValue();
		}
		return newValues;
	}

	/**
	 * Updates an existing {@link MetricDirectoryEntry} with the given additional values (including its children). The
	 * additional values must have the same order as the metric names in the schema.
	 */
	private static void updateEntry(Object[] newAdditionalValues, MetricDirectoryEntry entry) {
		// The new values are appended, so existing values keep their positions and the order still
		// matches the schema.
		entry.setValues(CollectionUtils.concatenateArrays(entry.getValues(), newAdditionalValues));

		for (Map.Entry<String, Object[]> childEntry : entry.getChildMetricsMap().entrySet()) {
			Object[] newValue = CollectionUtils.concatenateArrays(childEntry.getValue(), newAdditionalValues);
			// The children are padded with the same values as the parent, so parent and child
			// arrays stay the same length.
			entry.setChildMetrics(childEntry.getKey(), newValue);
		}
	}

	/** Returns the {@link MetricDirectoryEntry} for the given path directly. */
	public MetricDirectoryEntry getDirectMetricDirectoryEntry(String uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		MetricDirectoryIndex index = ResourceServiceUtils.openMetricDirectoryIndex(uniformPath,
				getProjectStorageSystem(), historyAccessOption);
		MetricDirectoryEntry entry = index.getMetricDirectoryEntry(uniformPath);

		// An empty path that has no stored entry is treated as a project without metrics, not as a
		// missing path.
		if (entry == null && StringUtils.isEmpty(uniformPath)) {
			// at the root of a project with no metrics we return the empty entry
			entry = createEmptyMetricDirectoryEntry(uniformPath);
		} else if (entry != null) {
			MetricDirectorySchema schema = ResourceServiceUtils.getMetricDirectorySchema(uniformPath,
					getProjectStorageSystem(), historyAccessOption.cloneToUnbranchedAccessOption());
			entry = adjustSchemaEntries(schema, entry);
		}

		return entry;
	}

	/**
	 * Creates an artificial, empty entry for the given path. The entry has an empty schema and a single child named
	 * "empty".
	 */
	private static MetricDirectoryEntry createEmptyMetricDirectoryEntry(String uniformPath) {
		MetricDirectorySchema emptySchema = new MetricDirectorySchema();
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath, emptySchema);
		// The single child named "empty" is added so the entry still has a child, even though its
		// schema has no metrics.
		entry.insertOrUpdateChild(new MetricDirectoryEntry("empty", emptySchema));
		return entry;
	}

	/**
	 * Returns a {@link MetricDirectoryEntry} for which all metrics values are adapted to the new schema. The metrics in
	 * the schema which are not represented in the entry will be added and have default values.
	 *
	 * @param schema
	 *            is the target {@link MetricDirectorySchema} on which the entry should be adapted to.
	 * @param entry
	 *            is the tree of metric values that should be adapted.
	 * @return the updated {@link MetricDirectoryEntry}.
	 */
	private static MetricDirectoryEntry adjustSchemaEntries(MetricDirectorySchema schema, MetricDirectoryEntry entry) {

		Object[] values = entry.getValues();

		// The entry is changed in place; the returned object is the same instance that was passed
		// in.
		if (values.length < schema.getEntries().size()) {
			Object[] newValues = calculateDeltaToSchema(schema, values);
			updateEntry(newValues, entry);
		}
		return entry;
	}
}
