package com.melnevo.core.analysis.configuration.model.option;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Exposes a field of a configuration or connector as option that users can set in the project configuration.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigExposed {

	/** The name of the option, unique within its configuration. */
	String name();

	/** The description shown to users. */
	String description();

	/** Who sees the option. */
	EConfigVisibility visibility() default EConfigVisibility.DEFAULT;

	/** Validates values of the option; an interface (such as the default) means no validation. */
	Class<? extends IOptionValueValidator> validator() default IOptionValueValidator.class;

	/** Whether the value is edited as multi-line text. */
	boolean multilineText() default false;

	/** Whether changing the value requires a re-analysis of the project. */
	boolean changeRequiresReAnalysis() default true;

	/** Whether a value is required. */
	boolean required() default false;

	/** Names of the options whose values depend on this option's value. */
	String[] dependentOptions() default {};

	/** Orders options of the same configuration; lower values come first. */
	int orderingHint() default 0;

	/**
	 * URL (relative to the server) of a preview of the option's effect, in which "{value}" stands for the option's
	 * value (e.g. "/api/rust/target-cfg?target={value}"); empty if there is no preview.
	 */
	String previewUrlTemplate() default "";

	/** The visibility of an option. */
	@ExportToTypeScript
	enum EConfigVisibility {

		/** Shown to all users. */
		DEFAULT,

		/** Shown in the advanced settings. */
		ADVANCED,

		/** Shown to experts only. */
		EXPERT,

		/** Shown only where experimental features are enabled. */
		EXPERIMENTAL
	}

	/** Validates values of an option. Implementations need a no-args constructor. */
	interface IOptionValueValidator {

		/**
		 * Validates the given value.
		 *
		 * @throws ProjectConfigurationException if the value is invalid
		 */
		void validate(String value) throws ProjectConfigurationException;
	}
}
