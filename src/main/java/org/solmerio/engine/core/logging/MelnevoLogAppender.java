package org.solmerio.engine.core.logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Appender recording the log events of a thread, e.g. of an analysis step: {@link #init()} starts recording for the
 * current thread (discarding earlier events), the getters return what was logged since. Tasks submitted to executors
 * wrapped with {@link #wrap(ExecutorService)} record into the recording of the submitting thread.
 */
public final class MelnevoLogAppender extends AbstractAppender {

	/** The recordings of the threads. */
	private static final InheritableThreadLocal<List<LogEvent>> RECORDING = new InheritableThreadLocal<>();

	/** Whether the appender is installed. */
	private static boolean installed;

	private MelnevoLogAppender() {
		super("MelnevoLogAppender", null, null, true, Property.EMPTY_ARRAY);
	}

	/** Installs the appender if needed and starts a new recording for the current thread. */
	public static void init() {
		install();
		RECORDING.set(new ArrayList<>());
	}

	/** Adds the appender to the root logger of the Log4j configuration. */
	private static synchronized void install() {
		if (installed) {
			return;
		}
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		Configuration configuration = context.getConfiguration();
		MelnevoLogAppender appender = new MelnevoLogAppender();
		appender.start();
		configuration.addAppender(appender);
		configuration.getRootLogger().addAppender(appender, Level.ALL, null);
		context.updateLoggers();
		installed = true;
	}

	@Override
	public void append(LogEvent event) {
		List<LogEvent> recording = RECORDING.get();
		if (recording != null) {
			synchronized (recording) {
				recording.add(event.toImmutable());
			}
		}
	}

	/** Returns the events recorded for the current thread. */
	public static UnmodifiableList<LogEvent> getLogEvents() {
		List<LogEvent> recording = RECORDING.get();
		if (recording == null) {
			return CollectionUtils.emptyList();
		}
		synchronized (recording) {
			return CollectionUtils.asUnmodifiable(new ArrayList<>(recording));
		}
	}

	/** Returns the events recorded for the current thread as transport objects. */
	public static List<LoggingEventTransport> getLogEventTransports() {
		List<LoggingEventTransport> events = new ArrayList<>();
		for (LogEvent event : getLogEvents()) {
			events.add(new LoggingEventTransport(event.getMessage().getFormattedMessage(),
					ELogLevel.fromLog4JLevel(event.getLevel()), event.getTimeMillis()));
		}
		return events;
	}

	/** Returns the number of events of the level recorded for the current thread. */
	public static int getEventCount(Level level) {
		return (int) getLogEvents().stream().filter(event -> event.getLevel().equals(level)).count();
	}

	/** Wraps the executor so that its tasks record into the recording of the thread submitting them. */
	public static ExecutorService wrap(ExecutorService executor) {
		return new RecordingExecutorService(executor);
	}

	/** Executor passing the recording of the submitting thread on to the tasks. */
	private static final class RecordingExecutorService implements ExecutorService {

		/** The wrapped executor. */
		private final ExecutorService executor;

		/** Constructor. */
		private RecordingExecutorService(ExecutorService executor) {
			this.executor = executor;
		}

		/** Returns the task running with the recording of the current thread. */
		private static Runnable withRecording(Runnable task) {
			List<LogEvent> recording = RECORDING.get();
			return () -> {
				List<LogEvent> previous = RECORDING.get();
				RECORDING.set(recording);
				try {
					task.run();
				} finally {
					RECORDING.set(previous);
				}
			};
		}

		/** Returns the task running with the recording of the current thread. */
		private static <T> Callable<T> withRecording(Callable<T> task) {
			List<LogEvent> recording = RECORDING.get();
			return () -> {
				List<LogEvent> previous = RECORDING.get();
				RECORDING.set(recording);
				try {
					return task.call();
				} finally {
					RECORDING.set(previous);
				}
			};
		}

		/** Returns the tasks running with the recording of the current thread. */
		private static <T> List<Callable<T>> withRecording(Collection<? extends Callable<T>> tasks) {
			List<Callable<T>> result = new ArrayList<>();
			for (Callable<T> task : tasks) {
				result.add(withRecording(task));
			}
			return result;
		}

		@Override
		public void execute(Runnable command) {
			executor.execute(withRecording(command));
		}

		@Override
		public void shutdown() {
			executor.shutdown();
		}

		@Override
		public List<Runnable> shutdownNow() {
			return executor.shutdownNow();
		}

		@Override
		public boolean isShutdown() {
			return executor.isShutdown();
		}

		@Override
		public boolean isTerminated() {
			return executor.isTerminated();
		}

		@Override
		public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
			return executor.awaitTermination(timeout, unit);
		}

		@Override
		public <T> Future<T> submit(Callable<T> task) {
			return executor.submit(withRecording(task));
		}

		@Override
		public <T> Future<T> submit(Runnable task, @Nullable T result) {
			return executor.submit(withRecording(task), result);
		}

		@Override
		public Future<?> submit(Runnable task) {
			return executor.submit(withRecording(task));
		}

		@Override
		public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
			return executor.invokeAll(withRecording(tasks));
		}

		@Override
		public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
				throws InterruptedException {
			return executor.invokeAll(withRecording(tasks), timeout, unit);
		}

		@Override
		public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
				throws InterruptedException, ExecutionException {
			return executor.invokeAny(withRecording(tasks));
		}

		@Override
		public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
				throws InterruptedException, ExecutionException, TimeoutException {
			return executor.invokeAny(withRecording(tasks), timeout, unit);
		}
	}
}
