package org.solmerio.engine.index.dependencies.type;

import java.io.Serial;
import java.io.Serializable;

/** The signature of a method of a {@link com.melnevo.index.dependencies.type.Type}, identified by its name. */
public abstract class MethodSignature implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The kinds of methods. */
	public enum EMethodType {

		/** A method. */
		METHOD
	}

	/** The name of the method. */
	public final String methodName;

	/** Constructor. */
	protected MethodSignature(String methodName) {
		this.methodName = methodName;
	}

	@Override
	public String toString() {
		return methodName;
	}
}
