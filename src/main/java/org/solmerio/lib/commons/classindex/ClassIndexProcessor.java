package org.solmerio.lib.commons.classindex;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Dependent;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.ext.Provider;

/**
 * Annotation processor that writes the class index like the one of {@code org.atteo.classindex}, and in
 * addition indexes the classes annotated with JAX-RS {@link Path} and {@link Provider} and the CDI beans
 * ({@link ApplicationScoped}, {@link Dependent}), whose annotations cannot carry
 * {@link org.atteo.classindex.IndexAnnotated}. The REST application finds its services and providers, and the
 * CDI container its beans, through {@link ClassIndexReader#getAnnotated(Class)}. It must be compiled before, and put on
 * the annotation processor path of, the compilation of the program.
 */
public class ClassIndexProcessor extends org.atteo.classindex.processor.ClassIndexProcessor {

	/** Constructor. */
	public ClassIndexProcessor() {
		indexAnnotations(Path.class, Provider.class, ApplicationScoped.class, Dependent.class);
	}
}
