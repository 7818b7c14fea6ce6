// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Stand-in: the running IDE, with its application services, UI thread (the Swing event thread) and thread pool. */
public class Application extends ComponentManager {

	private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "Pooled thread");
		thread.setDaemon(true);
		return thread;
	});

	@Override
	protected String getServiceDeclarationName() {
		return "applicationService";
	}

	/** Runs the code on the UI thread later. */
	public void invokeLater(Runnable runnable) {
		EventQueue.invokeLater(runnable);
	}

	/** Runs the code on the UI thread and waits until it is done. */
	public void invokeAndWait(Runnable runnable) {
		if (EventQueue.isDispatchThread()) {
			runnable.run();
			return;
		}
		try {
			EventQueue.invokeAndWait(runnable);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		}
	}

	/** Runs the code on a pooled thread. */
	public Future<?> executeOnPooledThread(Runnable runnable) {
		return pool.submit(runnable);
	}
}
