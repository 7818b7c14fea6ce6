package com.melnevo.service.framework;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation overrides the {@link AbortIfProjectHasPendingCommits}
 * annotation by allowing the endpoint to proceed with an empty or obsolete
 * {@link org.solmerio.engine.persistence.store.fs.ProjectStorageSystem}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
public @interface NoProjectStorageSystem {
}
