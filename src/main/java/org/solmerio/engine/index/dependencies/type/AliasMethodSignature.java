package org.solmerio.engine.index.dependencies.type;

import java.io.Serial;
import java.util.Objects;

/**
 * The signature of a method that is an alias of a method of another type (e.g. an ABAP alias for an interface method).
 */
public class AliasMethodSignature extends MethodSignature {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The name of the type declaring the referenced method. */
	public final String referencedType;

	/** The name of the referenced method. */
	public final String referencedMethod;

	/** Constructor. */
	public AliasMethodSignature(String methodName, String referencedType, String referencedMethod) {
		super(methodName);
		this.referencedType = referencedType;
		this.referencedMethod = referencedMethod;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof AliasMethodSignature alias && alias.methodName.equals(methodName)
				&& alias.referencedType.equals(referencedType) && alias.referencedMethod.equals(referencedMethod);
	}

	@Override
	public int hashCode() {
		return Objects.hash(methodName, referencedType, referencedMethod);
	}

	@Override
	public String toString() {
		return methodName + " -> " + referencedType + "~" + referencedMethod;
	}
}
