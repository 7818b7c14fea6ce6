package org.solmerio.engine.index.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Assigns an option class to a category of the settings page and orders it within the category. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OptionCategory {

	/** The category the option is shown in. */
	EOptionCategory category();

	/** The position of the option within its category (lower first). */
	int orderingHint() default 1000;
}
