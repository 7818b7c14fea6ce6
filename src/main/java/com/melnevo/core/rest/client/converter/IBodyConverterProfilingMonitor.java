package com.melnevo.core.rest.client.converter;

import java.lang.reflect.Type;

/** Receives the start and end of the conversion of response bodies, e.g. to profile the deserialization. */
public interface IBodyConverterProfilingMonitor {

	/** A monitor that ignores all events. */
	IBodyConverterProfilingMonitor NONE = new IBodyConverterProfilingMonitor() {
		@Override
		public void startProfiling(Type type, String objectId) {
			// ignored
		}

		@Override
		public void stopProfiling(Type type, String objectId) {
			// ignored
		}
	};

	/** Called before a body is converted into the given type. */
	void startProfiling(Type type, String objectId);

	/** Called after a body was converted into the given type. */
	void stopProfiling(Type type, String objectId);
}
