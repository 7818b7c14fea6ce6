package com.melnevo.core.cdi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jakarta.enterprise.context.NormalScope;

/**
 * Scope of one operation, such as one service request or one job: beans of this scope live from the start to the end
 * of the operation (see {@link ScopedSeContainer#runOp}).
 */
@NormalScope
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.FIELD })
public @interface OperationScoped {
	// scope annotation
}
