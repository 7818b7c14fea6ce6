package com.melnevo.core.cdi;

import java.lang.annotation.Annotation;
import java.util.concurrent.ExecutorService;

import org.jboss.weld.environment.se.WeldContainer;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;

import com.melnevo.core.cdi.scope.ContextPropagatingExecutorService;
import com.melnevo.core.cdi.scope.CustomScopeContext;
import com.melnevo.core.cdi.scope.Scoped;

import jakarta.enterprise.inject.Instance;
import jakarta.enterprise.inject.spi.BeanManager;
import jakarta.enterprise.inject.spi.CDI;

/**
 * A CDI SE container that can be bound to threads: while code runs through {@link #run} or {@link #runOp} (or in a
 * task of an executor wrapped with {@link #wrap}), {@link CDI#current()} returns this container. Outside of such
 * code, {@link CDI#current()} returns the container initialized last.
 */
public class ScopedSeContainer implements AutoCloseable {

	/** The container bound to each thread. */
	private static final ThreadLocal<ScopedSeContainer> BOUND_CONTAINER = new ThreadLocal<>();

	/** The container initialized last, while it runs. */
	private static volatile @Nullable ScopedSeContainer lastInitialized;

	static {
		CDI.setCDIProvider(() -> {
			ScopedSeContainer container = current();
			if (container == null) {
				throw new IllegalStateException("No CDI container is running");
			}
			return container.container;
		});
	}

	/** The Weld container. */
	private final WeldContainer container;

	/** The context of the operation scope, looked up on first use. */
	private @Nullable CustomScopeContext operationContext;

	/** Constructor. */
	ScopedSeContainer(WeldContainer container) {
		this.container = container;
		lastInitialized = this;
	}

	/** Returns the container bound to the current thread, else the one initialized last, or null if there is none. */
	public static @Nullable ScopedSeContainer current() {
		ScopedSeContainer bound = BOUND_CONTAINER.get();
		if (bound != null) {
			return bound;
		}
		ScopedSeContainer last = lastInitialized;
		if (last != null && last.container.isRunning()) {
			return last;
		}
		return null;
	}

	/** Returns the beans of the given type and qualifiers. */
	public <T> Instance<T> select(Class<T> type, Annotation... qualifiers) {
		return container.select(type, qualifiers);
	}

	/** Returns the bean manager. */
	public BeanManager getBeanManager() {
		return container.getBeanManager();
	}

	/** Runs the given code with this container bound to the current thread. */
	public <E extends Exception> void run(RunnableWithException<E> runnable) throws E {
		call(() -> {
			runnable.run();
			return null;
		});
	}

	/** Calls the given code with this container bound to the current thread. */
	public <T, E extends Exception> T call(SupplierWithException<T, E> supplier) throws E {
		ScopedSeContainer previous = BOUND_CONTAINER.get();
		BOUND_CONTAINER.set(this);
		try {
			return supplier.get();
		} finally {
			if (previous == null) {
				BOUND_CONTAINER.remove();
			} else {
				BOUND_CONTAINER.set(previous);
			}
		}
	}

	/**
	 * Runs the given code as one operation: bound to this container and with an active {@link OperationScoped} scope
	 * (a new one, unless the thread is already inside an operation).
	 */
	public <E extends Exception> void runOp(RunnableWithException<E> runnable) throws E {
		callOp(() -> {
			runnable.run();
			return null;
		});
	}

	/** Calls the given code as one operation, see {@link #runOp}. */
	public <T, E extends Exception> T callOp(SupplierWithException<T, E> supplier) throws E {
		return call(() -> {
			CustomScopeContext context = getOperationContext();
			if (context.isActive()) {
				return supplier.get();
			}
			context.activate();
			try {
				return supplier.get();
			} finally {
				context.destroy();
			}
		});
	}

	private synchronized CustomScopeContext getOperationContext() {
		if (operationContext == null) {
			operationContext = select(CustomScopeContext.class, Scoped.Literal.of(OperationScoped.class)).get();
		}
		return operationContext;
	}

	/** Shuts the container down. */
	@Override
	public void close() {
		container.close();
		if (lastInitialized == this) {
			lastInitialized = null;
		}
	}

	/** Wraps the given executor so that each task runs bound to the container current when it was submitted. */
	public static ExecutorService wrap(ExecutorService executorService) {
		return new ContextPropagatingExecutorService(executorService, task -> {
			ScopedSeContainer container = current();
			if (container == null) {
				return task;
			}
			return () -> container.run(task::run);
		});
	}
}
