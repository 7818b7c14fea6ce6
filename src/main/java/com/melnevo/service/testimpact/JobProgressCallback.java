package com.melnevo.service.testimpact;

import com.melnevo.index.utils.AsyncServiceJobRun.ProcessProgress;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Tracks the progress of a (possibly long-running) job as a stack of nested processes. Each process has a description,
 * the number of steps already done and the number of steps it consists of.
 * <p>
 * A process is started with {@link #processStarts(String)}, which returns this callback; closing it (typically via
 * try-with-resources) ends the innermost process. Progress reports always refer to the innermost running process.
 * <p>
 * This base class only keeps the state. Subclasses publish it by overriding {@link #onProgressChanged(List, boolean)}.
 * The callback returned by {@link #dummy()} publishes nothing.
 */
public class JobProgressCallback implements AutoCloseable {

	/** The running processes, the innermost first. */
	private final Deque<MutableProgress> processes = new ArrayDeque<>();

	/** Returns a callback that only tracks progress in memory, for callers that do not report progress. */
	public static JobProgressCallback dummy() {
		return new JobProgressCallback();
	}

	/**
	 * Starts a new (nested) process with the given description and returns this callback. Closing the returned
	 * callback ends the process.
	 */
	public JobProgressCallback processStarts(String description) throws StorageException {
		processes.push(new MutableProgress(description));
		onProgressChanged(getProgressStack(), true);
		return this;
	}

	/** Sets the number of steps of the innermost process. */
	public void setProcessMaxSteps(int maxSteps) throws StorageException {
		MutableProgress current = processes.peek();
		if (current == null) {
			return;
		}
		current.maxSteps = maxSteps;
		onProgressChanged(getProgressStack(), true);
	}

	/**
	 * Reports that one more step of the innermost process is done.
	 *
	 * @throws InterruptedException
	 *             if the job was canceled and should stop.
	 */
	public void reportProgress() throws StorageException, InterruptedException {
		MutableProgress current = processes.peek();
		if (current != null) {
			current.step++;
		}
		checkCanceled();
		onProgressChanged(getProgressStack(), false);
	}

	/**
	 * Reports that {@code processed} out of {@code total} steps of the innermost process are done. This signature
	 * matches {@link com.melnevo.service.ai.IProgressListener}, so a method reference can be passed where such a
	 * listener is expected.
	 *
	 * @throws InterruptedException
	 *             if the job was canceled and should stop.
	 */
	public void reportProgress(int processed, int total) throws StorageException, InterruptedException {
		MutableProgress current = processes.peek();
		if (current != null) {
			current.step = processed;
			current.maxSteps = total;
		}
		checkCanceled();
		onProgressChanged(getProgressStack(), processed >= total);
	}

	/** Reports that the job failed with the given message. The default implementation does nothing. */
	public void reportFailure(@Nullable String message) throws StorageException {
		// nothing to publish by default
	}

	/** Ends the innermost process. */
	@Override
	public void close() throws StorageException {
		if (processes.poll() != null) {
			onProgressChanged(getProgressStack(), true);
		}
	}

	/** Returns the current progress stack, the outermost process first. */
	public List<ProcessProgress> getProgressStack() {
		List<ProcessProgress> result = new ArrayList<>(processes.size());
		Iterator<MutableProgress> iterator = processes.descendingIterator();
		while (iterator.hasNext()) {
			MutableProgress progress = iterator.next();
			result.add(new ProcessProgress(progress.description, progress.step, progress.maxSteps));
		}
		return result;
	}

	/**
	 * Called whenever the progress stack changed. The default implementation does nothing.
	 *
	 * @param progressStack
	 *            the current progress stack, the outermost process first.
	 * @param structuralChange
	 *            whether a process started or ended or the number of steps changed (as opposed to a mere progress
	 *            step). Implementations may use this to throttle publishing of mere progress steps.
	 */
	protected void onProgressChanged(List<ProcessProgress> progressStack, boolean structuralChange)
			throws StorageException {
		// nothing to publish by default
	}

	/**
	 * Checks whether the job was canceled. The default implementation never cancels.
	 *
	 * @throws InterruptedException
	 *             if the job was canceled.
	 */
	protected void checkCanceled() throws StorageException, InterruptedException {
		// never canceled by default
	}

	/** Mutable progress of a single process. */
	private static final class MutableProgress {

		/** The description of the process. */
		private final String description;

		/** The number of steps done. */
		private int step;

		/** The number of steps of the process (0 if unknown). */
		private int maxSteps;

		private MutableProgress(String description) {
			this.description = description;
		}
	}
}
