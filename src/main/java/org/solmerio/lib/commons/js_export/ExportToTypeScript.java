package org.solmerio.lib.commons.js_export;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/**
 * Marks a class or enum for which a TypeScript type definition is generated. The annotated types are
 * recorded in the class index, so the exporter finds them at run time.
 */
@Documented
@IndexAnnotated
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExportToTypeScript {
	// marker
}
