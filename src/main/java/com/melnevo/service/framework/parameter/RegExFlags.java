package com.melnevo.service.framework.parameter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Used for annotating compiled pattern parameters with flags. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER, ElementType.FIELD })
public @interface RegExFlags {

	/** Defines the flags of the compiled pattern. */
	int value();
}
