package org.solmerio.lib.commons.serialization;

import org.solmerio.lib.commons.serialization.objects.SerializedObjectBase;

/** A serialized {@link Class} object, which only refers to the descriptor of the class. */
/* package */ final class SerializedClassReference extends SerializedObjectBase {

	/** Constructor. */
	/* package */ SerializedClassReference(SerializedEntityPool pool, int classHandle) {
		super(pool, classHandle);
	}
}
