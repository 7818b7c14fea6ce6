package org.solmerio.lib.commons.serialization.classes;

/** A field of type long. */
public class SerializedLongField extends SerializedFieldBase {

	/** Constructor. */
	public SerializedLongField(String name) {
		super(name, 'J');
	}
}
