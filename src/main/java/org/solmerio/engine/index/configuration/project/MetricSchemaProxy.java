package org.solmerio.engine.index.configuration.project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.metrics.AssessedRange;
import org.solmerio.engine.index.resource.metrics.CounterSetValueCountMetricSource;
import org.solmerio.engine.index.resource.metrics.DivisionMetricSource;
import com.melnevo.core.metrics.source.DoubleAssessorMetricSource;
import com.melnevo.core.metrics.source.IMetricSource;
import com.melnevo.core.metrics.source.IndexMetricSource;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.NormalizationMetricSource;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * This class implements metric-related functionalities needed by a metrics generator connector.
 * */
public class MetricSchemaProxy {

	private final String projectId;

	/**
	 * Entries are added in the same order as metricSources, so schema entry i describes source i.
	 */
	private final MetricDirectorySchema metricDirectorySchema = new MetricDirectorySchema();

	/**
	 * A source's position in this list is the offset other sources use to refer to its metric.
	 */
	private final List<IMetricSource> metricSources = new ArrayList<>();

	/**
	 * Maps each metric name to its offset. Derived sources resolve names through this map when
	 * they are created.
	 */
	private final Map<String, Integer> metricNameToIndex = new HashMap<>();

	/**
	 * Package-private: only code in this package creates proxies.
	 */
	MetricSchemaProxy(String projectId) {
		this.projectId = projectId;
	}

	/**
	 * Adds a new <em>numeric</em> base metric. If the metric should be computed purely from other metrics, use
	 * {@link #createAssessmentMetricSource(String, String, AssessedRange[])},
	 * {@link #createDivisionMetricSource(String, String)}, or {@link #createNormalizationMetricSource(String, double)}.
	 * @see #addMetric(String, IMetricSource, String, String, EMetricValueType, MetricDirectorySchemaEntry.EAggregation, EMetricProperty...)
	 */
	public void addNumericMetric(String metricName, String displayName, String description,
			MetricDirectorySchemaEntry.EAggregation aggregation, EMetricProperty... metricProperties)
			throws ProjectConfigurationException {
		// The index source reads the value stored under the same metric name.
		addMetric(
				metricName,
				createMetricIndexSource(metricName),
				displayName,
				description,
				EMetricValueType.NUMERIC,
				aggregation,
				metricProperties);
	}

	/**
	 * <p>
	 *     Generic method to add any type of metric to the metric schema.
	 * </p>
	 * <p>
	 *     Note that the metric source must access values of other metrics that have been added before to your metric.
	 *     In particular, to access the {@link #createMetricIndexSource(String)}, the metric must appear in this storage
	 *     system prior to the metric you are adding now.
	 * </p>
	 *
	 * @param metricName Technical name of the metric.
	 * @param metricSource The {@link IMetricSource} that computes this metric.
	 * @param displayName User-friendly display name shown in UIs.
	 * @param description User-friendly description shown in UIs.
	 * @param metricValueType Whether the metric is numeric, boolean, set-typed, or map-typed.
	 * @param aggregation The {@link MetricDirectorySchemaEntry.EAggregation} the metric is based on.
	 * @param metricProperties Any {@link EMetricProperty} that apply to the metric.
	 * */
	public void addMetric(
			String metricName,
			IMetricSource metricSource,
			String displayName,
			String description,
			EMetricValueType metricValueType,
			MetricDirectorySchemaEntry.EAggregation aggregation,
			EMetricProperty... metricProperties)
			throws ProjectConfigurationException {
		// Duplicate names are rejected before any state changes.
		if (metricNameToIndex.containsKey(metricName)) {
			throw new ProjectConfigurationException("Metric name " + metricName + " already used in project " + projectId);
		}

		// Like the duplicate check, these checks run before mutation, so a rejected metric leaves
		// the proxy unchanged.
		if (aggregation == null) {
			throw new ProjectConfigurationException("Aggregation for metric " + metricName + " is not provided!");
		}
		if (!metricValueType.supportsAggregation(aggregation)) {
			throw new ProjectConfigurationException("Metric name " + metricName + " of type "
					+ metricValueType + " does not support " + aggregation + " aggregation in project " + projectId);
		}

		// The offset equals the number of sources added so far. For example, the third metric gets
		// offset 2.
		int metricOffset = metricSources.size();
		// The name and schema entry are recorded before init. If init throws, both remain while no
		// source is added.
		metricNameToIndex.put(metricName, metricOffset);

		// Starting from an empty EnumSet handles calls with no properties. Duplicate properties
		// collapse into one.
		EnumSet<EMetricProperty> properties = EnumSet.noneOf(EMetricProperty.class);
		properties.addAll(Arrays.asList(metricProperties));
		metricDirectorySchema.addEntry(new MetricDirectorySchemaEntry(
				displayName,
				description,
				aggregation,
				metricValueType,
				properties));

		try {
			// Init gets the metric's own offset and a schema that already contains its entry.
			metricSource.init(metricOffset, metricDirectorySchema);
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
		metricSources.add(metricSource);
	}

	/**
	 * Creates a metric source that pushes the metric value down from the index to the resource level.
	 * Use this in conjunction with {@link #addNumericMetric(String, String, String, MetricDirectorySchemaEntry.EAggregation, EMetricProperty...)}.
	 * */
	public IMetricSource createMetricIndexSource(String metricName) {
		return new IndexMetricSource(metricName);
	}

	/**
	 * Creates a metric source that computes a division in every resource.
	 * The value is set to 0 in case the denominator is 0.
	 * Use this in conjunction with {@link #addNumericMetric(String, String, String, MetricDirectorySchemaEntry.EAggregation, EMetricProperty...)}.
	 *
	 * @param numeratorName Technical name of an already created base metric that should be used as numerator.
	 * @param denominatorName Technical name of an already created base metric that should be used as denominator.
	 * */
	public IMetricSource createDivisionMetricSource(String numeratorName, String denominatorName) throws ProjectConfigurationException {
		// A zero denominator yields 0.0.
		return createDivisionMetricSource(numeratorName, denominatorName, 0.0);
	}

	/**
	 * Creates a metric source that computes a division in every resource.
	 * The value is set to the specified default value in case the denominator is 0.
	 * Use this in conjunction with {@link #addNumericMetric(String, String, String, MetricDirectorySchemaEntry.EAggregation, EMetricProperty...)}.
	 *
	 * @param numeratorName Technical name of an already created base metric that should be used as numerator.
	 * @param denominatorName Technical name of an already created base metric that should be used as denominator.
	 * @param defaultValueIfDenominatorZero The value that the new metric has if denominator is 0.
	 * */
	public IMetricSource createDivisionMetricSource(String numeratorName, String denominatorName, double defaultValueIfDenominatorZero) throws ProjectConfigurationException {
		// Operands must already be registered, so they are metrics added earlier, with lower
		// offsets.
		checkMetricName(numeratorName);
		checkMetricName(denominatorName);
		// Offsets are resolved now. The source holds indices, not names.
		return new DivisionMetricSource(metricNameToIndex.get(numeratorName), metricNameToIndex.get(denominatorName), defaultValueIfDenominatorZero);
	}

	/**
	 * Creates a metric source that computes a division in every resource (see
	 * {@link #createDivisionMetricSource(String, String)}), except in resources of the given code scopes only, which
	 * get no value.
	 */
	public IMetricSource createDivisionMetricSource(String numeratorName, String denominatorName,
			Set<CodeScopeName> disabledCodeScopes) throws ProjectConfigurationException {
		return createDivisionMetricSource(numeratorName, denominatorName, 0.0, disabledCodeScopes);
	}

	/**
	 * Creates a metric source that computes a division in every resource (see
	 * {@link #createDivisionMetricSource(String, String, double)}), except in resources of the given code scopes only,
	 * which get no value.
	 */
	public IMetricSource createDivisionMetricSource(String numeratorName, String denominatorName,
			double defaultValueIfDenominatorZero, Set<CodeScopeName> disabledCodeScopes)
			throws ProjectConfigurationException {
		checkMetricName(numeratorName);
		checkMetricName(denominatorName);
		return new DivisionMetricSource(metricNameToIndex.get(numeratorName), metricNameToIndex.get(denominatorName),
				defaultValueIfDenominatorZero, disabledCodeScopes);
	}

	/**
	 * Creates a metric source that computes a division in every resource (see
	 * {@link #createDivisionMetricSource(String, String, double)}) and limits the result to the given range, e.g. a
	 * coverage ratio to [0, 1].
	 */
	public IMetricSource createRangedDivisionMetricSource(String numeratorName, String denominatorName,
			double defaultValueIfDenominatorZero, double minimumValue, double maximumValue)
			throws ProjectConfigurationException {
		checkMetricName(numeratorName);
		checkMetricName(denominatorName);
		return new DivisionMetricSource(metricNameToIndex.get(numeratorName), metricNameToIndex.get(denominatorName),
				defaultValueIfDenominatorZero, Set.of(), minimumValue, maximumValue);
	}

	/**
	 * Creates a metric source that multiplies a base metric value by a fixed value, independent on the resource.
	 * Use this in conjunction with {@link #addNumericMetric(String, String, String, MetricDirectorySchemaEntry.EAggregation, EMetricProperty...)}.
	 *
	 * @param metricName Technical name of an already created metric that should be multiplied
	 * @param normalizationFactor The factor used for multiplication
	 * */
	public IMetricSource createNormalizationMetricSource(String metricName, double normalizationFactor) throws ProjectConfigurationException {
		checkMetricName(metricName);
		return new NormalizationMetricSource(metricNameToIndex.get(metricName), normalizationFactor);
	}

	private void checkMetricName(String metricName) throws ProjectConfigurationException {
		if (!metricNameToIndex.containsKey(metricName)) {
			throw new ProjectConfigurationException("Metric of name " + metricName + " not found in project " + projectId);
		}
	}

	/**
	 * Creates a metric source that assesses whether a measured value is in a certain range.
	 * Use this in conjunction with {@link #addNumericMetric(String, String, String, MetricDirectorySchemaEntry.EAggregation, EMetricProperty...)}.
	 *
	 * @param valueMetricName Technical name of already created metric that have the value that needs to be assessed.
	 * @param sizeMetricName Technical name of already created metric that has the size of the entity, e.g. lines of code or some other suitable measure.
	 * @param assessedRanges The ranges that will be used for assessment.
	 * */
	public IMetricSource createAssessmentMetricSource(String valueMetricName, String sizeMetricName, AssessedRange[] assessedRanges) throws ProjectConfigurationException {
		checkMetricName(valueMetricName);
		checkMetricName(sizeMetricName);
		// Arrays.asList returns a fixed-size view backed by the array, so later writes to the
		// array show through.
		return new DoubleAssessorMetricSource(metricNameToIndex.get(valueMetricName), metricNameToIndex.get(sizeMetricName), Arrays.asList(assessedRanges));
	}

	/**
	 * Creates a metric source that counts the number of a particular categorical value in an existing counter-set-typed metric.
	 * Use this in conjunction with {@link #addNumericMetric(String, String, String, MetricDirectorySchemaEntry.EAggregation, EMetricProperty...)}.
	 *
	 * @param metricName Technical name of an already created counter-set valued metric
	 * @param valuesToAggregate The values of the counter set that shall be aggregated
	 * */
	public IMetricSource createCounterSetValueSizeMetricSource(String metricName, String[] valuesToAggregate) throws ProjectConfigurationException {
		checkMetricName(metricName);
		// The array is passed as is, not copied.
		return new CounterSetValueCountMetricSource(metricNameToIndex.get(metricName), valuesToAggregate);
	}

	/**
	 * Called by the indexing process to persist the metric scheme to the index.
	 */
	void persistTo(MetricSchemaIndex index) throws StorageException {
		// The schema and the sources are stored by separate calls. Their orders match entry for
		// entry.
		index.setSchema(metricDirectorySchema);
		index.setMetricSources(metricSources);
	}
}
