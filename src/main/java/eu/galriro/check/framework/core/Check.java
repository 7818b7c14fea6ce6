package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/**
 * Interface to mark classes as being a check with additional information as
 * annotation properties. The following constraints must hold. IMPORTANT: This
 * annotation is only retrievable at runtime. Thus the actual class must always
 * be retrievable to obtain these fields.
 * <ul>
 * <li>Classes annotated with this must extend CheckImplementationBase.
 * <li>Classes annotated with this must have a constructor without parameters.
 * </ul>
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@IndexAnnotated
public @interface Check {

	/** The unique id of the check. */
	String id() default "";

	/**
	 * Human readable name for the creation of findings and for use in checkers.
	 */
	String name() default "";

	/** Description of the check and its attributes */
	String description() default "";

	/**
	 * Group name of the check. Will be used to group checks in the web interface
	 */
	String groupName() default "";

	/** The category of the check as a string */
	String categoryName() default "Comprehensibility";

	/** The default EFindingEnablement of the check */
	EFindingEnablement defaultEnablement() default EFindingEnablement.YELLOW;

	/** Register language support for the check. */
	ELanguage[] languages();

	/** Register the parameters for this check. */
	ECheckParameter[] parameters() default {};

	/** The kinds of code (production, test) the check runs on. */
	ECheckTarget[] target() default { ECheckTarget.PRODUCTION_CODE, ECheckTarget.TEST_CODE };

	/**
	 * Register extraction phases for <b>other</b> checkers that this check depends
	 * on.
	 */
	@SuppressWarnings("rawtypes")
	Class<? extends IGlobalExtractionPhase<?, ?>>[] phases() default {};

}
