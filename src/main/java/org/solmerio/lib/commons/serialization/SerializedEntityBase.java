package org.solmerio.lib.commons.serialization;

/**
 * An entity of a Java serialization stream that has a handle (an object, string, array, enum constant or class
 * descriptor). Entities live in a {@link SerializedEntityPool} and refer to each other by their handles; the handle
 * 0 stands for null.
 */
public abstract class SerializedEntityBase {

	/** The pool this entity belongs to. */
	protected final SerializedEntityPool pool;

	/** The handle of this entity in its pool. */
	private final int handle;

	/** Creates the entity and adds it to the pool, which assigns its handle. */
	protected SerializedEntityBase(SerializedEntityPool pool) {
		this.pool = pool;
		this.handle = pool.register(this);
	}

	/** Returns the handle of this entity in its pool. */
	public int getHandle() {
		return handle;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "@" + Integer.toHexString(handle);
	}
}
