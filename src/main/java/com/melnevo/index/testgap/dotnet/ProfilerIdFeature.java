package com.melnevo.index.testgap.dotnet;

import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Identifies a .NET method as the profiler reports it: the assembly name and the method's metadata token. */
@IndexValueClass
public class ProfilerIdFeature implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the assembly. */
	private final String assemblyName;

	/** The metadata token of the method in the assembly. */
	private final int methodToken;

	/** Constructor. */
	public ProfilerIdFeature(String assemblyName, int methodToken) {
		this.assemblyName = assemblyName;
		this.methodToken = methodToken;
	}

	/** Returns the name of the assembly. */
	public String getAssemblyName() {
		return assemblyName;
	}

	/** Returns the metadata token of the method. */
	public int getMethodToken() {
		return methodToken;
	}

	/** Returns the key of the feature in indexes: assembly name and method token. */
	public String toKey() {
		return assemblyName + ":" + methodToken;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof ProfilerIdFeature feature && methodToken == feature.methodToken
				&& assemblyName.equals(feature.assemblyName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(assemblyName, methodToken);
	}

	@Override
	public String toString() {
		return toKey();
	}
}
