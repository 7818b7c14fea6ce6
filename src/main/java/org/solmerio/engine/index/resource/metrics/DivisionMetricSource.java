package org.solmerio.engine.index.resource.metrics;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.collections.CounterSet;

import com.melnevo.core.metrics.source.DerivedMetricSourceBase;

/**
 * A metric whose value is the quotient of two other numeric metrics of the same element (for directories of their
 * aggregated values), e.g. a density. If the denominator is 0, the metric has a default value; the result may be
 * limited to a range.
 */
public class DivisionMetricSource extends DerivedMetricSourceBase {

	private static final long serialVersionUID = 1L;

	/** The offset of the numerator metric. */
	private final int numeratorOffset;

	/** The offset of the denominator metric. */
	private final int denominatorOffset;

	/** The value if the denominator is 0. */
	private final double defaultValueIfDenominatorZero;

	/** The names of the code scopes whose files get no value. */
	private final HashSet<String> disabledCodeScopes = new HashSet<>();

	/** The smallest value the metric may have. */
	private final double minimumValue;

	/** The largest value the metric may have. */
	private final double maximumValue;

	/** Constructor. */
	public DivisionMetricSource(int numeratorOffset, int denominatorOffset, double defaultValueIfDenominatorZero) {
		this(numeratorOffset, denominatorOffset, defaultValueIfDenominatorZero, Set.of());
	}

	/** Constructor for a metric that files of the given code scopes do not have. */
	public DivisionMetricSource(int numeratorOffset, int denominatorOffset, double defaultValueIfDenominatorZero,
			Set<CodeScopeName> disabledCodeScopes) {
		this(numeratorOffset, denominatorOffset, defaultValueIfDenominatorZero, disabledCodeScopes,
				Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
	}

	/** Constructor for a metric whose values are limited to the given range. */
	public DivisionMetricSource(int numeratorOffset, int denominatorOffset, double defaultValueIfDenominatorZero,
			Set<CodeScopeName> disabledCodeScopes, double minimumValue, double maximumValue) {
		this.numeratorOffset = numeratorOffset;
		this.denominatorOffset = denominatorOffset;
		this.defaultValueIfDenominatorZero = defaultValueIfDenominatorZero;
		disabledCodeScopes.forEach(codeScope -> this.disabledCodeScopes.add(codeScope.toString()));
		this.minimumValue = minimumValue;
		this.maximumValue = maximumValue;
	}

	@Override
	public void init(int ownOffset, MetricDirectorySchema schema) throws SolmeRioException {
		super.init(ownOffset, schema);
		expectMetricType(ownOffset, schema, EMetricValueType.NUMERIC);
		expectMetricType(numeratorOffset, schema, EMetricValueType.NUMERIC);
		expectMetricType(denominatorOffset, schema, EMetricValueType.NUMERIC);
	}

	@Override
	public void generateValue(Object[] values, boolean hasChildren, MetricDirectorySchemaEntry schemaEntry,
			CounterSet<String> codeScopeNames) {
		if (!hasChildren && !codeScopeNames.getKeys().isEmpty()
				&& disabledCodeScopes.containsAll(codeScopeNames.getKeys())) {
			values[offset] = null;
			return;
		}
		if (!(values[numeratorOffset] instanceof Double numerator)
				|| !(values[denominatorOffset] instanceof Double denominator)) {
			values[offset] = null;
			return;
		}
		double quotient = defaultValueIfDenominatorZero;
		if (denominator != 0) {
			quotient = numerator / denominator;
		}
		values[offset] = Math.min(maximumValue, Math.max(minimumValue, quotient));
	}
}
