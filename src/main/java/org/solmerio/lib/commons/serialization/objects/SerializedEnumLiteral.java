package org.solmerio.lib.commons.serialization.objects;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/** A serialized enum constant, given by its enum class and the name of the constant. */
public class SerializedEnumLiteral extends SerializedObjectBase {

	/** The name of the constant. */
	private String literalName;

	/** Creates the constant and adds it to the pool. */
	public SerializedEnumLiteral(SerializedEntityPool pool, int classHandle, String literalName) {
		super(pool, classHandle);
		this.literalName = literalName;
	}

	/** Returns the name of the constant. */
	public String getLiteralName() {
		return literalName;
	}

	/** Sets the name of the constant. */
	public void setLiteralName(String literalName) {
		this.literalName = literalName;
	}

	@Override
	public String toString() {
		return "enum " + literalName;
	}
}
