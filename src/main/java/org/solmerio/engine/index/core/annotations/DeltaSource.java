package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.persistence.index.IndexBase;

/**
 * Annotation to be used for fields of analysis steps that represent deltas.
 * Currently, deltas may be obtained only of the check-ins that were pushed into
 * the trigger that triggered this analysis step. Note that this annotation
 * determines what kind of delta this is and thereby which delta these contents
 * of this field represents, but doesn't by itself implement all behaviours. In
 * particular, when using this annotation, the triggers need to be set up so
 * that the involved index gathers delta keys.
 * 
 * @see GlobalIndexAccess
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DeltaSource {

	/**
	 * The index for which contents deltas are to be computed. This index *must
	 * be listed using {@link TriggerDefinition#indicesToDelta()}, otherwise
	 * triggers will not work, but the compilation is unable to detect this.
	 */
	Class<? extends IndexBase> value();

	/**
	 * The name of the index to be accessed. This is only required for indexes
	 * that have dynamic names.
	 */
	String indexName() default "";

	/** Names the index whose deltas are read by its (fixed) name. */
	@Documented
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	@interface Named {

		/** The type of the index. */
		Class<? extends IndexBase> index();

		/** The name of the index. */
		String name();
	}

	/** The index whose deltas are read has a name each trigger resolves from the index class's name as placeholder. */
	@Documented
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.RUNTIME)
	@interface Dynamic {

		/** The type of the index. */
		Class<? extends IndexBase> value();
	}
}
