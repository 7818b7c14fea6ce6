package org.solmerio.lib.commons.test;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose instances are stored as (part of) values of an index. Such classes are serialized
 * into the storage, so their fields and serialized form must stay compatible between versions.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IndexValueClass {

	/** Whether the stored values are also contained in backups (and therefore must be exportable). */
	boolean containedInBackup() default false;
}
