// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in: keeps which disposables are disposed together with a parent. */
public class Disposer {

	private static final Map<Disposable, List<Disposable>> CHILDREN = new ConcurrentHashMap<>();

	/** Registers the child to be disposed when the parent is. */
	public static void register(Disposable parent, Disposable child) {
		CHILDREN.computeIfAbsent(parent, key -> new ArrayList<>()).add(child);
	}

	/** Disposes the children of the disposable, then the disposable itself. */
	public static void dispose(Disposable disposable) {
		List<Disposable> children = CHILDREN.remove(disposable);
		if (children != null) {
			children.forEach(Disposer::dispose);
		}
		disposable.dispose();
	}
}
