package com.melnevo.core.analysis.configuration.model.connectors;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;
import org.solmerio.engine.core.configuration.EFeatureToggle;

/**
 * Marks a connector descriptor class, which is then found through the class index and offered for project
 * configurations, possibly depending on feature toggles.
 */
@IndexAnnotated
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConnectorDescriptor {

	/** The connector is only offered while this toggle is enabled ({@link EFeatureToggle#NONE}: always). */
	EFeatureToggle enabledByFeatureToggle() default EFeatureToggle.NONE;

	/** The connector is not offered while this toggle is enabled ({@link EFeatureToggle#NONE}: never). */
	EFeatureToggle disabledByFeatureToggle() default EFeatureToggle.NONE;
}
