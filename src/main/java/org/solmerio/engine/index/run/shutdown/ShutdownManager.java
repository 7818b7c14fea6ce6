package org.solmerio.engine.index.run.shutdown;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.predicate.PredicateUtils;

/**
 * Manager for shutting down the application in a coordinated manner. The
 * {@link ShutdownManager} can either be requested to {@link #shutdown} itself
 * or it can be the result of signals send by the JVM. It ensures that everybody
 * can required a {@link ShutdownLock} and that shutdown then waits for release
 * of those locks.
 */
public class ShutdownManager {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Maximum time managed by {@link ShutdownManager} in milliseconds. */
	private static final int MAX_SHUTDOWN_DELAY_MILLIS = 5000;

	/** Delay waited between checks in milliseconds. */
	private static final int SHUTDOWN_WAIT_DELAY_MILLIS = 100;

	/** Instance of the ShutdownManager */
	private static ShutdownManager instance;

	/** Whether shutdown has been initiated via one of the methods. */
	private boolean shutdownStarted = false;
	
	/** List of hooks to be run after all locks are released. */
	private final List<Runnable> shutdownHooks = new ArrayList<>();

	/**
	 * Store all locks handed out. This is done by a {@link WeakReference} so
	 * locks can be garbage collected.
	 */
	private final List<WeakReference<ShutdownLock>> shutdownLocks = new ArrayList<>();

	/**
	 * Private constructor is used to hook in the shutdown manager into the JVM.
	 */
	private ShutdownManager() {
		// Shutdowns started by the JVM, such as signals or System.exit(), also wait for locks and
		// run hooks. After shutdown() this hook's call returns false because the flag is already
		// set.
		Runtime.getRuntime().addShutdownHook(new Thread(this::prepareShutdown));
	}

	/** Get instance of {@link ShutdownManager}. */
	public synchronized static ShutdownManager getInstance() {
		if (instance == null) {
			instance = new ShutdownManager();
		}
		return instance;
	}

	/** Shutdown the application. */
	public void shutdown() {
		shutdown(0);
	}

	/** Shutdown the application. */
	public void shutdown(int exitCode) {
		// Must shutdown from a different thread because the JavaDoc of
		// System.exit() gives this warning: Because the intended purpose of
		// this method is to abort the VM, the hook actions may not terminate.
		// Furthermore, because invoking this method will not cause the VM to
		// abort if the shutdown hooks never terminate, an application should
		// take care that a mechanism is in place to ensure that the VM
		// eventually abort.
		new Thread(() -> {
			// Only the first shutdown request exits the VM. Later calls do nothing, and their exit
			// code is ignored.
			if (prepareShutdown()) {
				// prepare shutdown only does something if it is not already
				// shutting down so assurance is given that the VM
				// will abort.
				System.exit(exitCode);
			}
		}).start();
	}

	/**
	 * Perform any of the needed steps for shutdown. This method can only be
	 * called once.
	 * 
	 * @return Returns true if prepared shutdown had any effect, and false if
	 *         the call was redundant.
	 */
	private boolean prepareShutdown() {
		// Only the flag is set under the monitor. The wait happens outside it, so
		// isShutdownStarted() and obtainShutdownLock() are not blocked for up to 5000 ms.
		synchronized (this) {
			if (shutdownStarted) {
				// Already started shutdown, so exit early.
				return false;
			}

			shutdownStarted = true;
		}

		LOGGER.info("Shutdown of application requested!");

		waitForShutdownLocks();
		runShutdownHooks();

		return true;
	}

	/**
	 * Wait for shutdown locks. This method waits for a maximum of
	 * {@value #MAX_SHUTDOWN_DELAY_MILLIS} ms for all locks to be handed back.
	 */
	private void waitForShutdownLocks() {
		// Locks still held after 5000 ms are abandoned, and the hooks run anyway.
		long maxTime = System.currentTimeMillis()
				+ MAX_SHUTDOWN_DELAY_MILLIS;

		// Find all locks that have been obtained from handed out shutdown locks
		List<ShutdownLock> remainingLocks = new ArrayList<>();
		// The snapshot is taken after the flag is set, so any region entered later is refused and
		// none is missed.
		// The list is copied under the monitor and the locks are asked outside it, since a lock
		// entering its region holds its own monitor while it asks isShutdownStarted().
		List<WeakReference<ShutdownLock>> lockReferences;
		synchronized (this) {
			lockReferences = new ArrayList<>(shutdownLocks);
		}
		for (WeakReference<ShutdownLock> lockReference : lockReferences) {
			// A lock already garbage collected yields null and is skipped.
			ShutdownLock lock = lockReference.get();
			// Check if a lock still exists and if it is in a region that might
			// not fully shutdown.
			if (lock != null && lock.isInNoShutdownRegion()) {
				remainingLocks.add(lock);
			}
		}

		// Polls every 100 ms, at most about 50 times.
		while (!remainingLocks.isEmpty()
				&& System.currentTimeMillis() < maxTime) {

			// Wait for a short time to observe locks that are released.
			ThreadUtils.sleep(SHUTDOWN_WAIT_DELAY_MILLIS);

			// Check whether all remaining locks are now released
			remainingLocks = PredicateUtils.obtainContained(remainingLocks,
					ShutdownLock::isInNoShutdownRegion);
		}
	}

	/**
	 * Runs the shutdown hooks, if the shutdown process was started. This method
	 * can only be called once and must only be called after
	 * {@link #waitForShutdownLocks()}.
	 */
	private void runShutdownHooks() {
		// Run hooks in reverse order they were added
		List<Runnable> hooks;
		synchronized (this) {
			hooks = CollectionUtils.reverse(shutdownHooks);
		}
		// The hooks are run from a reversed copy. A failing hook is logged and does not stop the
		// later ones.
		for (Runnable shutdownHook : hooks) {
			try {
				shutdownHook.run();
			} catch (Throwable t) {
				LOGGER.error("Error in shutdown hook: " + t.getMessage(), t);
			}
		}
	}

	/**
	 * Obtain a shutdown lock. When entered into a shutdown region, the system
	 * will wait until the shutdown lock is released before exiting the process.
	 * 
	 * @return Returns the created {@link ShutdownLock}.
	 */
	public synchronized ShutdownLock obtainShutdownLock() {
		ShutdownLock lock = new ShutdownLock();
		this.shutdownLocks.removeIf(reference -> reference.get() == null);
		// Only a weak reference is kept, so a lock dropped by its owner cannot delay shutdown.
		this.shutdownLocks.add(new WeakReference<>(lock));
		return lock;
	}

	/** Whether the shutdown process has been initiated. */
	public synchronized boolean isShutdownStarted() {
		return shutdownStarted;
	}

	/**
	 * Add a hook to be executed during shutdown. Hooks are run in reverse order
	 * of being added. This means that the later steps before any earlier steps.
	 */
	public synchronized void addShutdownHook(Runnable runnable) {
		// Hooks added after the hooks have run are never executed.
		shutdownHooks.add(runnable);
	}
}
