package com.melnevo.core.runtime.impl.scheduling;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;

import jakarta.enterprise.context.ApplicationScoped;

/**
 * Tells the stores a privileged trigger writes (transitively), as the trigger declares them. The answers are cached
 * per trigger, since creating a trigger instance to ask is not free.
 */
@ApplicationScoped
public class PrivilegedTriggerWriteStoreOracle {

	/** The transitive write stores by trigger. */
	private final Map<TriggerId<? extends PrivilegedTriggerBase>, Set<String>> writeStores = new ConcurrentHashMap<>();

	/** Returns the stores the given trigger writes, including transitively written ones. */
	public Set<String> getTransitiveWriteStores(TriggerId<? extends PrivilegedTriggerBase> triggerId) {
		return writeStores.computeIfAbsent(triggerId, id -> {
			try {
				return Set.copyOf(id.getStepClass().getDeclaredConstructor().newInstance().getTransitiveWriteStores());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Can't create trigger " + id, e);
			}
		});
	}
}
