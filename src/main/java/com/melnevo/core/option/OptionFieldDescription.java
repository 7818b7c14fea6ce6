package com.melnevo.core.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.core.configuration.EFeatureToggle;

/** Describes a field of an {@link IOption} that users can edit. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface OptionFieldDescription {

	/** The name shown to users. */
	String name() default "";

	/** The description shown to users. */
	String description() default "";

	/** IDs of the fields that depend on this one. */
	String[] dependentOptions() default {};

	/** Whether the field is hidden from users. */
	boolean hidden() default false;

	/** A placeholder shown in an empty input field. */
	String placeholder() default "";

	/** The feature toggle that must be enabled for the field to be visible ({@link EFeatureToggle#NONE} for none). */
	EFeatureToggle visibilityFeatureToggle() default EFeatureToggle.NONE;
}
