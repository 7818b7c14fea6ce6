package com.melnevo.ide.commons.util;

/** Something that listeners of type L can register with to be notified of its events. */
public interface IEventListenable<L> {

	/** Registers the listener. */
	void addListener(L listener);

	/** Unregisters the listener. */
	void removeListener(L listener);
}
