package org.solmerio.lib.commons.classindex;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Set;

import org.atteo.classindex.ClassIndex;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Reads the class index that the {@code org.atteo.classindex} annotation processor writes at compile time
 * (for types marked with {@link org.atteo.classindex.IndexSubclasses} and annotations marked with
 * {@link org.atteo.classindex.IndexAnnotated}, or those that {@link ClassIndexProcessor} indexes).
 */
public final class ClassIndexReader {

	private ClassIndexReader() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns all indexed classes annotated with the given annotation. */
	public static Iterable<Class<?>> getAnnotated(Class<? extends Annotation> annotation) {
		return ClassIndex.getAnnotated(annotation, ClassIndexReader.class.getClassLoader());
	}

	/** Returns all indexed subclasses of the given class that are neither abstract nor interfaces. */
	public static <T> Set<Class<? extends T>> getConcreteSubclasses(Class<T> baseClass) {
		Set<Class<? extends T>> result = new LinkedHashSet<>();
		for (Class<? extends T> subclass : ClassIndex.getSubclasses(baseClass,
				ClassIndexReader.class.getClassLoader())) {
			if (!subclass.isInterface() && !Modifier.isAbstract(subclass.getModifiers())) {
				result.add(subclass);
			}
		}
		return result;
	}
}
