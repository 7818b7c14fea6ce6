package org.solmerio.engine.commons.util;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;

/** Writes a password masked, so it does not show up in serialized output; an empty password stays empty. */
public class PasswordSerializer extends ValueSerializer<String> {

	/** The text written instead of a non-empty password. */
	public static final String MASK = "********";

	@Override
	public void serialize(String password, JsonGenerator generator, SerializationContext context) {
		if (password.isEmpty()) {
			generator.writeString(password);
		} else {
			generator.writeString(MASK);
		}
	}
}
