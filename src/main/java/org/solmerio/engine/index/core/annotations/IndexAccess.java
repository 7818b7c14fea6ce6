package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to be used for for fields of analysis steps that represent regular
 * indexes. Such indexes may be modified by the analysis steps, thus they need
 * to be tracked and the trigger need to do extra book-keeping.
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface IndexAccess {

	/**
	 * Determines how the index is accessed - e.g. used for writing.
	 */
	EIndexAccessMode value();

	/**
	 * The name of the index to be accessed. This is only required for indexes
	 * that have dynamic names.
	 */
	String indexName() default "";

	/** Whether no delta is created for a written index, so later steps are not triggered by its changes. */
	boolean skipDeltaCreation() default false;

	/** Accesses the index with the given (fixed) name, which may differ from the name of its index class. */
	@Documented
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	@interface Named {

		/** Determines how the index is accessed. */
		EIndexAccessMode mode();

		/** The name of the index. */
		String name();
	}

	/**
	 * Accesses an index whose name each trigger resolves from a placeholder (see
	 * {@code TriggerBuilder#resolveIndexNamePlaceholder}).
	 */
	@Documented
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	@interface Dynamic {

		/** Determines how the index is accessed. */
		EIndexAccessMode value() default EIndexAccessMode.READ_ONLY;

		/** The placeholder; empty for the name of the field's index class. */
		String placeholder() default "";
	}
}
