package org.solmerio.lib.commons.serialization.objects;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/** An entity that is an instance of a class: an object, array or enum constant. */
public abstract class SerializedObjectBase extends SerializedEntityBase {

	/** The handle of the descriptor of the entity's class. */
	private int classHandle;

	/** Creates the entity and adds it to the pool. */
	protected SerializedObjectBase(SerializedEntityPool pool, int classHandle) {
		super(pool);
		this.classHandle = classHandle;
	}

	/** Returns the handle of the descriptor of the entity's class. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Sets the handle of the descriptor of the entity's class. */
	public void setClassHandle(int classHandle) {
		this.classHandle = classHandle;
	}
}
