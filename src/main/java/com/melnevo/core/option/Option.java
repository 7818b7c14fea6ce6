package com.melnevo.core.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.option.EOptionCategory;

/**
 * Marks an {@link IOption} class as an option of the given {@link #type()}. The option registry of that type registers
 * all classes carrying this annotation under their {@link #id()}.
 */
@IndexAnnotated
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Option {

	/** The id under which the option is stored. */
	String id();

	/** The name shown to users. */
	String name();

	/** The scope of the option. */
	EOptionType type();

	/** The category the option is shown in. */
	EOptionCategory category() default EOptionCategory.OTHER;

	/** The ordering hint within the category. */
	int orderingHint() default 1000;

	/** Whether the option is hidden from users. */
	boolean hidden() default false;

	/** Whether the option can be configured several times, each entry under its own selector. */
	boolean multiOption() default false;

	/** The description shown to users. */
	String description() default "";

	/** The feature toggle that must be enabled for the option to be visible ({@link EFeatureToggle#NONE} for none). */
	EFeatureToggle visibilityFeatureToggle() default EFeatureToggle.NONE;

	/** For multi options, the selector of the entry that is used by default. */
	String defaultMultiEntryName() default "";
}
