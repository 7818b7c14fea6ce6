package org.solmerio.engine.index.dependencies.type;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serial;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** The signature of a method with its modifiers, return type and parameters. */
public class DetailedMethodSignature extends MethodSignature {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The modifiers of the method (e.g. ABSTRACT or REDEFINITION). */
	public final ArrayList<ETokenType> modifiers;

	/** The return type, if known. */
	public final @Nullable String returnType;

	/**
	 * The parameters. They are serialized by name, type name and modifiers only (see {@link #writeObject}), as the
	 * entity declaring a parameter is not kept.
	 */
	public transient List<TypedVariable> parameters;

	/** The kind of method. */
	public final EMethodType methodType;

	/** Constructor. */
	public DetailedMethodSignature(String methodName, List<ETokenType> modifiers, @Nullable String returnType,
			List<TypedVariable> parameters, EMethodType methodType) {
		super(methodName);
		this.modifiers = new ArrayList<>(modifiers);
		this.returnType = returnType;
		this.parameters = new ArrayList<>(parameters);
		this.methodType = methodType;
	}

	/** Writes the fields and the name, type name and modifiers of each parameter. */
	@Serial
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeInt(parameters.size());
		for (TypedVariable parameter : parameters) {
			out.writeObject(parameter.getVariableName());
			out.writeObject(parameter.getTypeName());
			out.writeObject(parameter.getModifiers().isEmpty() ? EnumSet.noneOf(ETokenType.class)
					: EnumSet.copyOf(parameter.getModifiers()));
		}
	}

	/** Reads what {@link #writeObject} wrote. */
	@Serial
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int count = in.readInt();
		parameters = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			parameters.add(new TypedVariable((String) in.readObject(), (String) in.readObject(),
					(Set<ETokenType>) in.readObject(), null));
		}
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof DetailedMethodSignature signature && signature.methodName.equals(methodName)
				&& signature.modifiers.equals(modifiers) && Objects.equals(signature.returnType, returnType)
				&& signature.parameters.equals(parameters) && signature.methodType == methodType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(methodName, modifiers, returnType, methodType);
	}
}
