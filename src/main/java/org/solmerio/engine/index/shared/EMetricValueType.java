package org.solmerio.engine.index.shared;

import java.util.EnumSet;
import java.util.function.Supplier;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The kinds of values a metric can have, with their default (empty) value and the aggregations they allow. */
@ExportToTypeScript
public enum EMetricValueType {

	/** A number. */
	NUMERIC(() -> 0.0, EnumSet.of(EAggregation.SUM, EAggregation.MIN, EAggregation.MAX, EAggregation.NONE)),

	/** An assessment, i.e. counts of traffic light colors. */
	ASSESSMENT(Assessment::new, EnumSet.of(EAggregation.SUM, EAggregation.NONE)),

	/** A set of strings with counts. */
	COUNTER_SET(CounterSet<String>::new, EnumSet.of(EAggregation.SUM, EAggregation.UNION, EAggregation.NONE)),

	/** A point in time (ms since 1970); there is no default. */
	TIMESTAMP(() -> null, EnumSet.of(EAggregation.MIN, EAggregation.MAX, EAggregation.NONE)),

	/** A day, without time of day; there is no default. */
	DATE_ONLY(() -> null, EnumSet.of(EAggregation.MIN, EAggregation.MAX, EAggregation.NONE));

	/** Creates the value of an element without a value. */
	private final Supplier<Object> defaultValueSupplier;

	/** The aggregations that can be applied to values of this type. */
	private final EnumSet<EAggregation> supportedAggregations;

	/** Constructor. */
	EMetricValueType(Supplier<Object> defaultValueSupplier, EnumSet<EAggregation> supportedAggregations) {
		this.defaultValueSupplier = defaultValueSupplier;
		this.supportedAggregations = supportedAggregations;
	}

	/** Returns (a new instance of) the value of an element without a value; null for types without default. */
	public Object getDefaultValue() {
		return defaultValueSupplier.get();
	}

	/** Whether values of this type can be aggregated with the given aggregation. */
	public boolean supportsAggregation(EAggregation aggregation) {
		return supportedAggregations.contains(aggregation);
	}
}
