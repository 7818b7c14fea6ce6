package org.solmerio.engine.service.fileloader;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/**
 * An annotation to indicate a class that works as a loader for a certain
 * file extension, see {@link IFileLoader}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@IndexAnnotated
public @interface FileLoader {

    /** The extension which should be handled. */
    String extension();
}
