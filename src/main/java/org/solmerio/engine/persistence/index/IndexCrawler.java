package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.classindex.ClassIndexReader;

/** Finds the index classes of the program through the class index built at compile time. */
public final class IndexCrawler {

	private IndexCrawler() {
		// static utility
	}

	/**
	 * Returns all concrete global index classes that declare their store with {@link Index}. A subclass that inherits
	 * the annotation of a concrete index is another name of that index and is left out.
	 */
	public static List<Class<? extends IGlobalIndex>> collectGlobalIndices() {
		List<Class<? extends IGlobalIndex>> indices = new ArrayList<>();
		Set<Class<? extends IGlobalIndex>> concreteClasses = ClassIndexReader.getConcreteSubclasses(IGlobalIndex.class);
		for (Class<? extends IGlobalIndex> indexClass : concreteClasses) {
			if (indexClass.isAnnotationPresent(Index.class) && (indexClass.getDeclaredAnnotation(Index.class) != null
					|| !concreteClasses.contains(indexClass.getSuperclass()))) {
				indices.add(indexClass);
			}
		}
		return indices;
	}
}
