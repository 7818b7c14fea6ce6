package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.classindex.ClassIndexReader;

/** Finds the index classes of the program through the class index built at compile time. */
public final class IndexCrawler {

	private IndexCrawler() {
		// static utility
	}

	/** Returns all concrete global index classes that declare their store with {@link Index}. */
	public static List<Class<? extends IGlobalIndex>> collectGlobalIndices() {
		List<Class<? extends IGlobalIndex>> indices = new ArrayList<>();
		for (Class<? extends IGlobalIndex> indexClass : ClassIndexReader.getConcreteSubclasses(IGlobalIndex.class)) {
			if (indexClass.isAnnotationPresent(Index.class)) {
				indices.add(indexClass);
			}
		}
		return indices;
	}
}
