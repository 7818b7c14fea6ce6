package eu.galriro.check.framework.typetracker;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * A variable (field, local variable or parameter) with its type, its modifiers and the entity declaring it.
 */
public class TypedVariable {

	private final String variableName;

	private final String typeName;

	private final Set<ETokenType> modifiers;

	private final @Nullable ShallowEntity declaringEntity;

	/** Constructor. */
	public TypedVariable(String variableName, String typeName, Set<ETokenType> modifiers,
			@Nullable ShallowEntity declaringEntity) {
		this.variableName = variableName;
		this.typeName = typeName;
		this.modifiers = modifiers.isEmpty() ? EnumSet.noneOf(ETokenType.class) : EnumSet.copyOf(modifiers);
		this.declaringEntity = declaringEntity;
	}

	/** Returns the name of the variable. */
	public String getVariableName() {
		return variableName;
	}

	/** Returns the name of the type as written, e.g. "List<String>". */
	public String getTypeName() {
		return typeName;
	}

	/** Returns the name of the type without generic arguments, e.g. "List". */
	public String getTypeNameWithoutGenericTypeParameter() {
		int generic = typeName.indexOf('<');
		return generic < 0 ? typeName : typeName.substring(0, generic);
	}

	/** Returns the modifiers, e.g. FINAL or (for ABAP parameters) IMPORTING. */
	public Set<ETokenType> getModifiers() {
		return modifiers;
	}

	/** Returns whether the variable has the modifier. */
	public boolean hasModifier(ETokenType modifier) {
		return modifiers.contains(modifier);
	}

	/** Returns the entity declaring the variable, or null if unknown. */
	public @Nullable ShallowEntity getDeclaringEntity() {
		return declaringEntity;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof TypedVariable variable && variableName.equals(variable.variableName)
				&& typeName.equals(variable.typeName) && modifiers.equals(variable.modifiers)
				&& declaringEntity == variable.declaringEntity;
	}

	@Override
	public int hashCode() {
		return Objects.hash(variableName, typeName, modifiers);
	}

	@Override
	public String toString() {
		return modifiers + " " + typeName + " " + variableName;
	}
}
