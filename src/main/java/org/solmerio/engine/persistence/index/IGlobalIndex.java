package org.solmerio.engine.persistence.index;

import org.atteo.classindex.IndexSubclasses;

/** An index stored once in the global storage system; all its implementations are indexed at build time. */
@IndexSubclasses
public interface IGlobalIndex extends IStorageIndex {
	// marker
}
