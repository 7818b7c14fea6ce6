package com.melnevo.service.support;

import java.io.PrintWriter;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Collects the information for support requests. Currently provides the stack traces of the running threads (for
 * thread dumps).
 */
public final class SupportRequestService {

	private SupportRequestService() {
		// static helper methods only
	}

	/** Appends the stack traces of all threads. */
	public static void appendStackTracesOfAllThreads(PrintWriter writer) {
		appendStackTracesOfThreads(writer, thread -> true);
	}

	/** Appends the stack traces of the threads accepted by the filter. */
	public static void appendStackTracesOfThreads(PrintWriter writer, Predicate<Thread> threadFilter) {
		appendStackTracesOfThreads(writer::print, writer::println, threadFilter, thread -> {
			writer.print(thread);
			writer.print(" ");
			writer.println(thread.getState());
		});
	}

	/**
	 * Appends the stack traces of the threads accepted by the filter, ordered by thread name: for each thread, the
	 * header is written, then one line per stack frame, then an empty line.
	 *
	 * @param append       appends text
	 * @param appendLine   appends text and a line break
	 * @param threadFilter selects the threads
	 * @param headerWriter writes the header of a thread (e.g. its name and state)
	 */
	public static void appendStackTracesOfThreads(Consumer<String> append, Consumer<String> appendLine,
			Predicate<Thread> threadFilter, Consumer<Thread> headerWriter) {
		List<Map.Entry<Thread, StackTraceElement[]>> stackTraces = Thread.getAllStackTraces().entrySet().stream()
				.filter(entry -> threadFilter.test(entry.getKey()))
				.sorted(Comparator.comparing(entry -> entry.getKey().getName())).toList();
		for (Map.Entry<Thread, StackTraceElement[]> entry : stackTraces) {
			headerWriter.accept(entry.getKey());
			for (StackTraceElement element : entry.getValue()) {
				append.accept("\tat ");
				appendLine.accept(element.toString());
			}
			appendLine.accept("");
		}
	}
}
