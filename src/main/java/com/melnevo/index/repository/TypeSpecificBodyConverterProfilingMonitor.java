package com.melnevo.index.repository;

import com.melnevo.core.rest.client.converter.IBodyConverterProfilingMonitor;

import java.lang.reflect.Type;
import java.util.Set;

import org.solmerio.engine.index.core.step.IProfilingMonitor;

/**
 * Profiles the conversion of response bodies into the given types with a {@link IProfilingMonitor}; the conversion
 * into other types is not profiled.
 */
public class TypeSpecificBodyConverterProfilingMonitor implements IBodyConverterProfilingMonitor {

	private final IProfilingMonitor profilingMonitor;

	private final Set<? extends Type> profiledTypes;

	/** Constructor. */
	public TypeSpecificBodyConverterProfilingMonitor(IProfilingMonitor profilingMonitor,
			Set<? extends Type> profiledTypes) {
		this.profilingMonitor = profilingMonitor;
		this.profiledTypes = profiledTypes;
	}

	@Override
	public void startProfiling(Type type, String objectId) {
		if (profiledTypes.contains(type)) {
			profilingMonitor.startProfiling(objectId);
		}
	}

	@Override
	public void stopProfiling(Type type, String objectId) {
		if (profiledTypes.contains(type)) {
			profilingMonitor.stopProfiling(objectId);
		}
	}
}
