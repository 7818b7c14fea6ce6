package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.persistence.index.IndexBase;

/**
 * Annotation to be used for fields of analysis steps that represent
 * {@link IBranchingLayer}.
 * 
 * @see GlobalIndexAccess
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BranchingLayerAccess {

	/** The index that this index access is referencing. */
	Class<? extends IndexBase> value();

	/**
	 * The name of the index to be accessed. This is only required for indexes
	 * that have dynamic names.
	 */
	String indexName() default "";

	/** Names the index whose branching layer is accessed by its (fixed) name. */
	@Documented
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	@interface Named {

		/** The type of the index. */
		Class<? extends IndexBase> index();

		/** The name of the index. */
		String name();
	}

	/** The index whose branching layer is accessed has a name each trigger resolves from the index class's name as placeholder. */
	@Documented
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	@interface Dynamic {

		/** The type of the index. */
		Class<? extends IndexBase> value();
	}
}
