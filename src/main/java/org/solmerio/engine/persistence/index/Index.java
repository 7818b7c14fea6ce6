package org.solmerio.engine.persistence.index;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.persistence.index.schema.EStorageOption;

/** Declares the store name and storage options of an index class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface Index {

	/** The name of the store (for indexes with dynamic names, a placeholder). */
	String name();

	/** The storage options. */
	EStorageOption[] options() default {};

	/** The classes of the values stored in the index. */
	Class<?>[] valueClasses() default {};

	/** Names of value classes that cannot be referenced directly. */
	String[] valueClassNames() default {};
}
