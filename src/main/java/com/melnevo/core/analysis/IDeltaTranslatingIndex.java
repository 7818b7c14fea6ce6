package com.melnevo.core.analysis;

import org.solmerio.engine.index.core.KeyDelta;

/**
 * An index whose delta sources get a delta translated from the raw changed store keys into the index's own terms.
 *
 * @param <D> the type of the translated delta
 */
public interface IDeltaTranslatingIndex<D> {

	/** Translates the changed store keys into the index's delta. */
	D resolveDelta(KeyDelta storeDelta);
}
