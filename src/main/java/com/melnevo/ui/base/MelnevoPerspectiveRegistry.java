package com.melnevo.ui.base;

import java.util.ArrayList;
import java.util.List;

/** Holds the perspectives of the web UI that are available on this instance, in the order of registration. */
public final class MelnevoPerspectiveRegistry {

	/** The single instance. */
	private static final MelnevoPerspectiveRegistry INSTANCE = new MelnevoPerspectiveRegistry();

	/** The registered perspectives. */
	private final List<MelnevoPerspectiveDescriptor> perspectives = new ArrayList<>();

	private MelnevoPerspectiveRegistry() {
		// singleton
	}

	/** Returns the single instance. */
	public static MelnevoPerspectiveRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers the given perspective. */
	public synchronized void addPerspective(MelnevoPerspectiveDescriptor perspective) {
		perspectives.add(perspective);
	}
}
