package com.melnevo.core.runtime.impl.scheduling;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.index.shared.InternalProjectId;

import com.melnevo.core.analysis.configuration.TriggerId;

/**
 * Remembers when the periodic triggers of each project were scheduled last, to schedule them again once their period
 * has passed.
 */
public class PeriodicSchedulingData {

	/** The time of the last scheduling per project and trigger. */
	private final Map<InternalProjectId, Map<TriggerId<?>, Instant>> lastScheduling = new ConcurrentHashMap<>();

	/** Records that the given trigger of the given project was scheduled at the given time. */
	public void recordScheduling(InternalProjectId projectId, TriggerId<?> triggerId, Instant time) {
		lastScheduling.computeIfAbsent(projectId, key -> new ConcurrentHashMap<>()).put(triggerId, time);
	}

	/** Returns when the given trigger of the given project was scheduled last, if it was. */
	public Optional<Instant> getLastScheduling(InternalProjectId projectId, TriggerId<?> triggerId) {
		return Optional.ofNullable(lastScheduling.getOrDefault(projectId, Map.of()).get(triggerId));
	}

	/** Forgets the schedulings of the given project (e.g. after it was reloaded or rolled back). */
	public void clear(InternalProjectId projectId) {
		lastScheduling.remove(projectId);
	}
}
