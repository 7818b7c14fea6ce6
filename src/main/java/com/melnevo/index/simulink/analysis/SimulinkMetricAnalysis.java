package com.melnevo.index.simulink.analysis;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.EMetricValueType;

import eu.galriro.check.framework.core.QualityModel;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotation which needs to be attached to SimulinkMetricAnalysis implementations. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface SimulinkMetricAnalysis {

	/** Name of what is measured. */
	String name();

	/** One sentence description of what the analysis measures. */
	String description();

	/** Internally used name of the metric. */
	String internalName();

	/** The type of the metric value. */
	EMetricValueType valueType() default EMetricValueType.NUMERIC;

	/** Defines how metrics are aggregated. */
	MetricDirectorySchemaEntry.EAggregation aggregation() default MetricDirectorySchemaEntry.EAggregation.SUM;

	/** The metric properties of the metric. */
	EMetricProperty[] metricProperties();

	/** The quality indicator of the metric. */
	QualityModel.ECategory qualityIndicator();
}
