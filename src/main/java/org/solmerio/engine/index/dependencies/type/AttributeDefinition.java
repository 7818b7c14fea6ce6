package org.solmerio.engine.index.dependencies.type;

import eu.galriro.check.framework.scanner.ETokenType;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** An attribute of a {@link com.melnevo.index.dependencies.type.Type}: its name, the name of its type and modifiers. */
public class AttributeDefinition implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The name of the attribute. */
	public final String name;

	/** The name of the attribute's type. */
	public final String type;

	/** The modifiers (e.g. DATA or CLASS_DATA, READ_ONLY, TABLE, REF). */
	public final ArrayList<ETokenType> modifiers;

	/** Constructor. */
	public AttributeDefinition(String name, String type, List<ETokenType> modifiers) {
		this.name = name;
		this.type = type;
		this.modifiers = new ArrayList<>(modifiers);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof AttributeDefinition attribute && attribute.name.equals(name)
				&& attribute.type.equals(type) && attribute.modifiers.equals(modifiers);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, type, modifiers);
	}

	@Override
	public String toString() {
		return name + ": " + type;
	}
}
