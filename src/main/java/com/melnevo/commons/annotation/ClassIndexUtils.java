package com.melnevo.commons.annotation;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.classindex.ClassIndexReader;

/**
 * Access to the class index written at build time.
 */
public class ClassIndexUtils {

	private ClassIndexUtils() {
		// static utility
	}

	/** Returns all indexed classes carrying the given annotation. */
	public static List<Class<?>> getAnnotated(Class<? extends Annotation> annotation) {
		List<Class<?>> result = new ArrayList<>();
		ClassIndexReader.getAnnotated(annotation).forEach(result::add);
		return result;
	}
}
