package com.melnevo.index.quality_report.slides;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a {@link SlideParametersBase} subclass as a parameter the user edits in the UI.
 * {@link EReportSlide} collects these into its parameter descriptors.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SlideParameter {

	/** The name of the parameter shown in the UI. */
	String formattedName();

	/** The kind of input element used to edit the parameter. */
	ESlideOptionType type();

	/** An optional hint on what the user can or should enter. */
	String inputHint() default "";
}
