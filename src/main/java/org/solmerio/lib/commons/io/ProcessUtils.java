package org.solmerio.lib.commons.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * Runs external processes, feeds them input and collects their output. Timeouts are given in seconds; a timeout of
 * zero or less means no timeout. A process that runs into its timeout or whose waiting thread is interrupted is
 * destroyed.
 */
public final class ProcessUtils {

	/** The charset the console (and thus external processes) uses. */
	public static final Charset CONSOLE_CHARSET = Charset.forName(
			System.getProperty("native.encoding", Charset.defaultCharset().name()), Charset.defaultCharset());

	/** Return code reported by {@link #execute(ProcessBuilder, String, long, IStreamConsumer, IStreamConsumer)} on timeout. */
	private static final int TIMEOUT_RETURN_CODE = -1;

	private ProcessUtils() {
		// utility class
	}

	/** Consumer of an output stream of a process, called in its own thread. */
	@FunctionalInterface
	public interface IStreamConsumer {

		/** Reads the stream until it ends. */
		void consume(InputStream stream) throws IOException;
	}

	/** Executes the command without input and timeout. */
	public static ExecutionResult execute(String[] command) throws IOException {
		return execute(new ProcessBuilder(command));
	}

	/** Executes the command with the given input and no timeout. */
	public static ExecutionResult execute(String[] command, @Nullable String input) throws IOException {
		return execute(new ProcessBuilder(command), input);
	}

	/** Executes the process without input and timeout. */
	public static ExecutionResult execute(ProcessBuilder builder) throws IOException {
		return execute(builder, null);
	}

	/** Executes the process with the given input and no timeout. */
	public static ExecutionResult execute(ProcessBuilder builder, @Nullable String input) throws IOException {
		return execute(builder, input, -1);
	}

	/** Executes the process with the given input and timeout. */
	public static ExecutionResult execute(ProcessBuilder builder, @Nullable String input, Duration timeout)
			throws IOException {
		return execute(builder, input, timeout.toSeconds() + (timeout.getNano() > 0 ? 1 : 0));
	}

	/** Executes the process with the given input and timeout in seconds and collects its output. */
	public static ExecutionResult execute(ProcessBuilder builder, @Nullable String input, long timeoutSeconds)
			throws IOException {
		CollectingConsumer stdout = new CollectingConsumer();
		CollectingConsumer stderr = new CollectingConsumer();
		Process process = builder.start();
		boolean terminated = !waitFor(process, input, timeoutSeconds, stdout, stderr);
		int returnCode = terminated ? TIMEOUT_RETURN_CODE : process.exitValue();
		return new ExecutionResult(stdout.getContent(), stderr.getContent(), returnCode, terminated);
	}

	/**
	 * Executes the process with the given input and timeout in seconds, passing its output streams to the consumers.
	 *
	 * @return the return code of the process or -1 if it ran into the timeout or was interrupted.
	 */
	public static int execute(ProcessBuilder builder, @Nullable String input, long timeoutSeconds,
			IStreamConsumer stdoutConsumer, IStreamConsumer stderrConsumer) throws IOException {
		Process process = builder.start();
		if (!waitFor(process, input, timeoutSeconds, stdoutConsumer, stderrConsumer)) {
			return TIMEOUT_RETURN_CODE;
		}
		return process.exitValue();
	}

	/**
	 * Executes the process and returns its result if it ended within the timeout with return code 0; otherwise throws
	 * the exception the factory creates from a description of the failure.
	 */
	public static <X extends Exception> ExecutionResult executeOrThrow(ProcessBuilder builder, @Nullable String input,
			int timeoutSeconds, Function<String, X> exceptionFactory) throws X, IOException {
		ExecutionResult result = execute(builder, input, timeoutSeconds);
		if (result.terminatedByTimeoutOrInterruption() || result.getReturnCode() != 0) {
			throw exceptionFactory.apply("Execution of " + String.join(" ", builder.command()) + " failed: " + result);
		}
		return result;
	}

	/**
	 * Writes the input, lets the consumers read the outputs and waits for the process.
	 *
	 * @return whether the process ended on its own (false if it was destroyed due to timeout or interruption).
	 */
	private static boolean waitFor(Process process, @Nullable String input, long timeoutSeconds,
			IStreamConsumer stdoutConsumer, IStreamConsumer stderrConsumer) throws IOException {
		CompletableFuture<Void> stdout = consumeAsync(process.getInputStream(), stdoutConsumer);
		CompletableFuture<Void> stderr = consumeAsync(process.getErrorStream(), stderrConsumer);
		try (OutputStream processInput = process.getOutputStream()) {
			if (input != null) {
				processInput.write(input.getBytes(CONSOLE_CHARSET));
			}
		} catch (IOException e) {
			// the process may have ended without reading its input
		}
		boolean ended;
		try {
			if (timeoutSeconds > 0) {
				ended = process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
			} else {
				process.waitFor();
				ended = true;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			ended = false;
		}
		if (!ended) {
			process.destroyForcibly();
		}
		try {
			stdout.get();
			stderr.get();
		} catch (ExecutionException e) {
			if (ended) {
				throw new IOException("Reading the output of the process failed", e.getCause());
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		return ended;
	}

	private static CompletableFuture<Void> consumeAsync(InputStream stream, IStreamConsumer consumer) {
		CompletableFuture<Void> future = new CompletableFuture<>();
		Thread thread = new Thread(() -> {
			try (stream) {
				consumer.consume(stream);
				future.complete(null);
			} catch (IOException | RuntimeException e) {
				future.completeExceptionally(e);
			}
		}, "Process stream reader");
		thread.setDaemon(true);
		thread.start();
		return future;
	}

	/** Consumer that collects a stream's content. */
	private static class CollectingConsumer implements IStreamConsumer {

		private final ByteArrayOutputStream content = new ByteArrayOutputStream();

		@Override
		public void consume(InputStream stream) throws IOException {
			stream.transferTo(content);
		}

		/** Returns the collected content decoded with the console charset. */
		public String getContent() {
			return content.toString(CONSOLE_CHARSET);
		}
	}

	/** The outputs and return code of a process execution. */
	public static class ExecutionResult {

		/** The standard output. */
		private final String stdout;

		/** The error output. */
		private final String stderr;

		/** The return code (-1 if the process was terminated). */
		private final int returnCode;

		/** Whether the process was destroyed due to timeout or interruption. */
		private final boolean terminatedByTimeoutOrInterruption;

		/** Constructor. */
		public ExecutionResult(String stdout, String stderr, int returnCode,
				boolean terminatedByTimeoutOrInterruption) {
			this.stdout = stdout;
			this.stderr = stderr;
			this.returnCode = returnCode;
			this.terminatedByTimeoutOrInterruption = terminatedByTimeoutOrInterruption;
		}

		/** Returns the standard output. */
		public String getStdout() {
			return stdout;
		}

		/** Returns the error output. */
		public String getStderr() {
			return stderr;
		}

		/** Returns the return code (-1 if the process was terminated). */
		public int getReturnCode() {
			return returnCode;
		}

		/** Returns whether the process was destroyed due to timeout or interruption. */
		public boolean terminatedByTimeoutOrInterruption() {
			return terminatedByTimeoutOrInterruption;
		}

		@Override
		public String toString() {
			return "Return code: " + returnCode + (terminatedByTimeoutOrInterruption ? " (terminated)" : "")
					+ "\nStandard output:\n" + stdout + "\nError output:\n" + stderr;
		}
	}
}
