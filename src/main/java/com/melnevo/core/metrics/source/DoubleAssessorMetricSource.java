package com.melnevo.core.metrics.source;

import com.google.common.collect.Iterables;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.metrics.AssessedRange;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.engine.index.shared.EMetricValueType;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A metric source which evaluates a given {@link AssessedRange assessment range} on the given value type, and produces
 * a {@link Assessment} from it. This shows how often certain thresholds are reached instead of just retaining the mean
 * or sum of values.
 */
@IndexValueClass
public class DoubleAssessorMetricSource extends DerivedMetricSourceBase {

	/** Version ID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Map from {@link CodeScopeName CodeScopeNames} to the offset of the value metric to assess. Code scopes without an
	 * entry are not assessed.
	 */
	private final CodeScopeAware<Integer> valueMetricOffsetPerCodeScope;

	/**
	 * Map from {@link CodeScopeName CodeScopeNames} to the SIZE-metric offset, used for the assessment of a file in
	 * isolation. We use the value <code>size-1</code>, which is derived from the <code>size</code> metric, as
	 * multiplier. The <code>size-1</code> is to avoid double counting the problem line, which is already part of
	 * another assessment bucket.
	 */
	private final CodeScopeAware<Integer> sizeMetricOffsetPerCodeScope;

	/**
	 * The assessment ranges to use in the assessment. The last range must have an upper limit of MAX. This is based on
	 * the code scope and may be skipped by using {@link #codeScopesWithDisabledAssessment}.
	 */
	private final CodeScopeAware<List<AssessedRange>> rangesPerCodeScope;

	/**
	 * The code scopes for which no assessment should be carried out because of missing valid thresholds.
	 */
	private final Set<CodeScopeName> codeScopesWithDisabledAssessment;

	/**
	 * Creates a new metric generator.
	 *
	 * @param valueMetricOffsetPerCodeScope      The metric to assess.
	 * @param sizeMetricOffsetPerCodeScope       The metric to use as size.
	 * @param rangesPerCodeScope                 The ranges to use. The last range must have an upper limit of MAX.
	 * @param codeScopesWithDisabledAssessment   The code scopes in which no assessment should be carried out because
	 *                                           of missing valid thresholds.
	 */
	public DoubleAssessorMetricSource(CodeScopeAware<Integer> valueMetricOffsetPerCodeScope,
									  CodeScopeAware<Integer> sizeMetricOffsetPerCodeScope,
									  CodeScopeAware<List<AssessedRange>> rangesPerCodeScope,
									  Set<CodeScopeName> codeScopesWithDisabledAssessment) {
		this.valueMetricOffsetPerCodeScope = valueMetricOffsetPerCodeScope;
		this.sizeMetricOffsetPerCodeScope = sizeMetricOffsetPerCodeScope;
		this.rangesPerCodeScope = rangesPerCodeScope;
		this.codeScopesWithDisabledAssessment = codeScopesWithDisabledAssessment;
	}

	/**
	 * Creates a metric generator with the same metrics and ranges for all files (those of the default code scope).
	 *
	 * @param valueMetricOffset The metric to assess.
	 * @param sizeMetricOffset  The metric to use as size.
	 * @param ranges            The ranges to use.
	 */
	public DoubleAssessorMetricSource(int valueMetricOffset, int sizeMetricOffset, List<AssessedRange> ranges) {
		this(CodeScopeAware.defaultCodeScopeWithValue(valueMetricOffset),
				CodeScopeAware.defaultCodeScopeWithValue(sizeMetricOffset),
				CodeScopeAware.defaultCodeScopeWithValue(ranges), Set.of());
	}

	/** {@inheritDoc} */
	@Override
	public void init(int ownOffset, MetricDirectorySchema schema) throws SolmeRioException {
		super.init(ownOffset, schema);
		// Validated at init so that malformed thresholds fail early instead of during value
		// generation.
		for (List<AssessedRange> ranges : rangesPerCodeScope.getValues()) {
			AssessedRange.checkRanges(ranges);
		}
		expectMetricType(ownOffset, schema, EMetricValueType.ASSESSMENT);

		for (CodeScopeName codeScopeName : valueMetricOffsetPerCodeScope.getCodeScopeNames()) {
			expectMetricType(valueMetricOffsetPerCodeScope.getValue(codeScopeName), schema, EMetricValueType.NUMERIC);
			expectMetricType(sizeMetricOffsetPerCodeScope.getValue(codeScopeName), schema,
					EMetricValueType.NUMERIC);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void generateValue(Object[] values, boolean hasChildren, MetricDirectorySchemaEntry schemaEntry,
							  CounterSet<String> codeScopeNames) {
		CCSMAssert.isNotNull(codeScopeNames, "code scope may not be null for schema entry " + schemaEntry.getName());
		CCSMAssert.isTrue(schemaEntry.getAggregation() != EAggregation.NONE,
				"Expected aggregation for double metric to be not EAggregation.NONE!");
		// Only leaf nodes get a value here; inner nodes are filled by aggregate.
		if (hasChildren) {
			return;
		}
		// A file must belong to exactly one code scope. Zero or several scopes leave no
		// assessment, because the ranges to use would be undefined.
		if (codeScopeNames.getTotal() != 1) {
			values[offset] = null;
			return;
		}
		CodeScopeName codeScopeName = new CodeScopeName(Iterables.getOnlyElement(codeScopeNames.getKeys()));
		boolean valueMetricDisabled = !valueMetricOffsetPerCodeScope.contains(codeScopeName);
		boolean assessmentDisabled = codeScopesWithDisabledAssessment.contains(codeScopeName);
		if (valueMetricDisabled || assessmentDisabled) {
			values[offset] = null;
			return;
		}

		Object value = values[valueMetricOffsetPerCodeScope.getValue(codeScopeName)];
		int sizeMetricOffset = sizeMetricOffsetPerCodeScope.getValue(codeScopeName);
		if (value instanceof Double) {
			Assessment assessment = AssessedRange.determineAssessment((Double) value,
					rangesPerCodeScope.getValue(codeScopeName), ETrafficLightColor.RED);
			// If the size is not a Double, the assessment keeps only the single count for the
			// value.
			if (values[sizeMetricOffset] instanceof Double) {
				// The size is rounded to an int; for example 4.6 becomes 5.
				int size = (int) Math.round((Double) values[sizeMetricOffset]);
				if (size <= 0) {
					// no positive size, so simply pretend the file does not exist
					assessment = new Assessment();
				} else {
					// The value already put one count into the dominant color; the remaining
					// size-1 lines are added to the same color. Example: size 50 gives 1 + 49 = 50
					// lines in that color.
					assessment.add(assessment.getDominantColor(), size - 1);
				}
			}

			values[offset] = assessment;
		} else {
			values[offset] = null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable Object aggregate(List<Object> values, MetricDirectorySchemaEntry schemaEntry) {
		if (schemaEntry.getAggregation() == EAggregation.NONE) {
			return null;
		}
		return Assessment.aggregate(values);
	}
}
