package com.melnevo.core.analysis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a no-args method of an analysis step (or of one of its parameter objects) that is called once all step
 * parameters, indexes and deltas have been injected, e.g. to derive further state from them.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PostStepParameterInjection {
	// marker
}
