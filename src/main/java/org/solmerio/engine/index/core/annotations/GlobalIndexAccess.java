package org.solmerio.engine.index.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to be used for for fields of analysis steps that represent global
 * indexes. All fields with the annotation must be of type {@link IGlobalIndex}
 * (or a derived class). It determines to which index the field is bound. This
 * means that when the step is executed, the field will be set and when the step
 * is finished, potential modifications in the index will be persisted.
 * 
 * @see IndexAccess
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GlobalIndexAccess {

	/**
	 * Determines how the index is accessed.
	 */
	EIndexAccessMode value();

}
