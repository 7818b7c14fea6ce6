// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package org.jetbrains.concurrency;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** Stand-in: a value that is available later. */
public final class Promise<T> {

	private final CompletableFuture<T> future;

	/** Constructor. */
	public Promise(CompletableFuture<T> future) {
		this.future = future;
	}

	/** Calls the handler with the value once it is available. */
	public Promise<T> onSuccess(Consumer<? super T> handler) {
		future.thenAccept(handler);
		return this;
	}
}
