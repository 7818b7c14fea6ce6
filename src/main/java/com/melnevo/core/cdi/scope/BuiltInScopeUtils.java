package com.melnevo.core.cdi.scope;

import java.util.concurrent.ExecutorService;

import com.melnevo.core.cdi.ScopedSeContainer;

import jakarta.enterprise.context.control.RequestContextController;

/**
 * Helpers for the scopes built into CDI.
 */
public class BuiltInScopeUtils {

	private BuiltInScopeUtils() {
		// static utility
	}

	/**
	 * Wraps the given executor so that each task runs with an active request scope of the CDI container bound to the
	 * executing thread (see {@link ScopedSeContainer#wrap}), since request-scoped beans are not shared across threads.
	 */
	public static ExecutorService wrap(ExecutorService executorService) {
		return new ContextPropagatingExecutorService(executorService, task -> () -> {
			ScopedSeContainer container = ScopedSeContainer.current();
			if (container == null) {
				task.run();
				return;
			}
			RequestContextController controller = container.select(RequestContextController.class).get();
			boolean activated = controller.activate();
			try {
				task.run();
			} finally {
				if (activated) {
					controller.deactivate();
				}
			}
		});
	}
}
