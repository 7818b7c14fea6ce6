package com.melnevo.ide.commons.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Keeps the registered listeners and notifies them; listeners may be added and removed from any thread. */
public class EventListenableBase<L> implements IEventListenable<L> {

	/** The registered listeners, in registration order. */
	private final List<L> listeners = new CopyOnWriteArrayList<>();

	@Override
	public void addListener(L listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(L listener) {
		listeners.remove(listener);
	}

	/** Calls the given notification on every registered listener. */
	protected void notifyListeners(Consumer<L> notification) {
		listeners.forEach(notification);
	}
}
