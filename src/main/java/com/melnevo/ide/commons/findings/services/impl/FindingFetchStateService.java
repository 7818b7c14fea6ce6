/*
 * Keeps the findings fetch state of each resource in memory and reports every change to listeners.
 * Each setter first stores the new state in the shared map, then calls notify, which informs the
 * listeners registered with the base class before those registered for that one resource. A
 * resource with no stored state reads as NOT_FETCHED. Concurrent maps, and copy-on-write sets for
 * the per-resource listeners, let listeners be added or removed while a notification iterates over
 * them.
 */
package com.melnevo.ide.commons.findings.services.impl;

import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingFetchState;
import com.melnevo.ide.commons.findings.services.IFindingFetchStateService;
import com.melnevo.ide.commons.findings.services.IFindingsListener;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.util.EventListenableBase;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/** In-memory {@link IFindingFetchStateService}; state changes are passed on to the listeners at once. */
public class FindingFetchStateService extends EventListenableBase<IFindingsListener>
		implements IFindingFetchStateService {

	/** The states by resource; resources not contained have not been fetched. */
	private final Map<ResourceReference, FindingFetchState> states = new ConcurrentHashMap<>();

	/** The listeners registered for single resources. */
	private final Map<ResourceReference, Set<IFindingsListener>> resourceListeners = new ConcurrentHashMap<>();

	@Override
	public void addListener(ResourceReference resource, IFindingsListener listener) {
		// computeIfAbsent creates the set at most once per resource, so concurrent first
		// registrations share one set; adding the same listener twice has no effect.
		resourceListeners.computeIfAbsent(resource, key -> new CopyOnWriteArraySet<>()).add(listener);
	}

	@Override
	public void removeListener(@Nullable ResourceReference resource, IFindingsListener listener) {
		// A null resource removes nothing from the per-resource sets, and an emptied set stays in
		// the map.
		if (resource != null) {
			Set<IFindingsListener> listeners = resourceListeners.get(resource);
			if (listeners != null) {
				listeners.remove(listener);
			}
		}
	}

	@Override
	public FindingFetchState getFindingState(ResourceReference resource) {
		return states.getOrDefault(resource, FindingFetchState.NOT_FETCHED);
	}

	@Override
	public void setFindingsFetchPending(ResourceReference resource) {
		states.put(resource, FindingFetchState.PENDING);
		notify(resource, listener -> listener.onFindingsFetchStarted(resource));
	}

	@Override
	public void setFindingsFetchSuccessful(ResourceReference resource, List<Finding> findings) {
		states.put(resource, FindingFetchState.successful(findings));
		notify(resource, listener -> listener.onFindingsFetchSucceeded(resource, findings));
	}

	@Override
	public void setFindingsFetchFailure(ResourceReference resource, EFindingFetchError error,
			@Nullable String message) {
		states.put(resource, FindingFetchState.failure(error, message));
		notify(resource, listener -> listener.onFindingsFetchFailed(resource, error, message));
	}

	@Override
	public void setAllFindingsFetchOutdated() {
		// Only successful states become outdated; pending, failed and not-fetched resources keep
		// their state and send no event. Replacing the value of an existing key while iterating a
		// ConcurrentHashMap is allowed, and each outdated resource fires its own notification.
		states.forEach((resource, state) -> {
			if (state.isSuccessful()) {
				states.put(resource, state.toOutdated());
				notify(resource, listener -> listener.onFindingsFetchOutdated(resource));
			}
		});
	}

	private void notify(ResourceReference resource, Consumer<IFindingsListener> notification) {
		notifyListeners(notification);
		// A resource without its own listeners falls back to an empty set, so only the general
		// listeners are called.
		resourceListeners.getOrDefault(resource, Set.of()).forEach(notification);
	}
}
