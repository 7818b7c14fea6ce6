package com.melnevo.index.findings.clangtidy;

import com.melnevo.index.configuration.tools.AnalysisToolsConfigurationUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.io.ProcessUtils;

/**
 * Simple helper for external processes, in contrast to the other similarly named ProcessUtils in SolmeRio this supports
 * redirecting the standard error stream to a custom consumer
 */
public class ProcessWrapper {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String TIMEOUT_MESSAGE_FORMAT_STRING = "Timeout (waited %s minutes) while running command: %s";

	/**
	 * Built from the same format string as the timeout messages, so it matches text produced in
	 * runWithTimeout as long as both use this format.
	 */
	public static final Pattern TIMEOUT_MESSAGE_PATTERN = Pattern.compile(
			String.format(Pattern.quote(TIMEOUT_MESSAGE_FORMAT_STRING), "\\E\\d+\\Q", "\\E.*\\Q"));

	private final List<String> command = new ArrayList<>();

	private Consumer<String> outputConsumer;

	private Consumer<String> errorConsumer;

	private File workingDirectory;

	private final Map<String, String> environmentVariables;

	/**
	 * Option to disable/prevent the usage of jemalloc memory allocator for the process.
	 */
	private final boolean preventJemallocUsage;

	/**
	 * @param exe The executable in a format that it can be found by {@link Runtime#exec(String)}. This must not
	 *            contain any command-line arguments and is added as first element of the command run by
	 *            {@link #run(long)}.
	 */
	public ProcessWrapper(String exe, Map<String, String> environmentVariables, boolean preventJemallocUsage) {
		command.add(exe);
		this.environmentVariables = environmentVariables;
		this.preventJemallocUsage = preventJemallocUsage;
	}

	public ProcessWrapper(String exe) {
		this(exe, false);
	}

	public ProcessWrapper(String exe, boolean preventJemallocUsage) {
		this(exe, Map.of(), preventJemallocUsage);
	}

	public ProcessWrapper(String exe, Map<String, String> environmentVariables) {
		this(exe, environmentVariables, false);
	}

	/** Adds the given command-line argument to the process. */
	public void addArgument(String argument) {
		command.add(argument);
	}

	/** Returns the full command as a single string. */
	public String getCommand() {
		// Quoting is only for display and logging; the process itself receives the unquoted list,
		// so this string is not guaranteed to be re-parsable by a shell.
		List<String> command = new ArrayList<>();
		for (String cmd : this.command) {
			if (!cmd.contains(" ")) {
				// If there is no whitespace, we can append the command.
				command.add(cmd);
				continue;
			}
			boolean containsSingleQuote = cmd.contains("'");
			boolean containsDoubleQuote = cmd.contains("\"");
			if (!containsSingleQuote) {
				// The command does not contain single quotes. We can just wrap it in single quotes.
				command.add("'" + cmd + "'");
				continue;
			}
			// containsSingleQuote is always true at this point, so only the double-quote check
			// matters.
			if (containsSingleQuote && !containsDoubleQuote) {
				// The command contains single but no double quotes => wrap it in double quotes.
				command.add("\"" + cmd + "\"");
				continue;
			}
			// We cannot wrap it in any quotes because it contains single and double quotes. So just append the command
			// as before.
			command.add(cmd);
		}
		return String.join(" ", command);
	}

	/**
	 * Sets the consumer which will be notified about the output that is streamed by the process via standard out.
	 * All lines written to the output stream will be sent to the specified output handler.
	 * <p>
	 * Usage example (print to console) {@code process.setOutputConsumer(System.out::println);}
	 * <p> Usage example (log line): {@code process.setOutputConsumer(it -> LOGGER.info(it));}
	 */
	public void setOutputConsumer(Consumer<String> outputConsumer) {
		this.outputConsumer = outputConsumer;
	}

	/**
	 * Sets the consumer which will be notified about the output that is streamed by the process via standard err.
	 * All lines written to the error stream will be sent to the specified error handler.
	 * <p>
	 * Usage example (print to error to console) {@code process.setErrorConsumer(System.err::println);}
	 * <p> Usage example (log line): {@code process.setErrorConsumer(it -> LOGGER.error(it));}
	 *
	 * @param errorConsumer A consumer accepting a single error line.
	 */
	public void setErrorConsumer(Consumer<String> errorConsumer) {
		this.errorConsumer = errorConsumer;
	}

	/**
	 * Sets the working directory for the process.
	 */
	public void setWorkingDirectory(File workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	/**
	 * Launches the process configured by this object. Runs the given executable (see {@link #ProcessWrapper(String)},
	 * {@link #ProcessWrapper(String, Map, boolean)} and {@link #addArgument(String)}) with the output stream redirected
	 * to the specified output handler ({@code outputConsumer}) and the error stream redirected to the specified error
	 * handler.
	 *
	 * @param timeoutMinutes          The timeout in minutes. The process is killed if it does not return
	 *                                within the given timeout.
	 * @return The return code of the process.
	 * @throws TimeoutException If the process did not finish within the given timeout.
	 */
	public int run(long timeoutMinutes) throws IOException, TimeoutException {
		// Both consumers must be set before running, because each stream is drained by its own
		// reader.
		CCSMAssert.isNotNull(outputConsumer, "Tried to run a process without output stream consumer");
		CCSMAssert.isNotNull(errorConsumer, "Tried to run a process without error stream consumer");
		ProcessBuilder pb = new ProcessBuilder(command);
		// Given variables are added on top of the inherited environment and override entries with
		// the same name.
		pb.environment().putAll(environmentVariables);
		if (preventJemallocUsage) {
			AnalysisToolsConfigurationUtils.preventUsageOfJemalloc(pb);
		}
		if (workingDirectory != null) {
			pb.directory(workingDirectory);
		}

		int returnCode = ProcessUtils
				.execute(pb,
						null, timeoutMinutes * 60,
						new ProcessOutputReader(outputConsumer),
						new ProcessOutputReader(errorConsumer));

		// ProcessUtils.execute reports a timeout as -1, so a process that genuinely exits with -1
		// is also treated as a timeout here.
		if (returnCode == -1) {
			throw new TimeoutException("Timeout while waiting for external process " + command.getFirst() + ".");
		}
		return returnCode;
	}

	/**
	 * When writing to the error output only the message is passed on, so the stack trace is lost
	 * in that mode.
	 */
	private static void handleExceptionDuringProcessCall(Exception e, boolean writeExceptionsToErrorOutput, Consumer<String> errorConsumer) {
		if (writeExceptionsToErrorOutput) {
			errorConsumer.accept(e.getMessage());
		} else {
			LOGGER.error(e);
		}
	}

	public boolean writeExceptionsToErrorOutput = false;

	/**
	 * Executes the process as configured and returns the return code of the process (if no timeout was reached).
	 * If an Exception is thrown, it is written to the ProcessWrappers error output if
	 * {@link #writeExceptionsToErrorOutput} is set, otherwise it is logged.
	 * If a TimeoutException occurs, -1 is returned.
	 *
	 * @param timeoutMinutes The timeout in minutes
	 * @return The return code of the process if it finished. -1 if an Exception occurred
	 */
	public int runWithTimeout(int timeoutMinutes) {
		// Stays -1 when run throws, so callers cannot distinguish an exception or timeout from a
		// process exiting with -1.
		int returnCode = -1;
		try {
			returnCode = run(timeoutMinutes);
		} catch (IOException e) {
			handleExceptionDuringProcessCall(e, writeExceptionsToErrorOutput, errorConsumer);
		} catch (TimeoutException e) {
			if (writeExceptionsToErrorOutput) {
				// This literal duplicates TIMEOUT_MESSAGE_FORMAT_STRING; changing one without the
				// other breaks TIMEOUT_MESSAGE_PATTERN matching.
				errorConsumer.accept(String.format("Timeout (waited %s minutes) while running command: %s", timeoutMinutes, getCommand()));
				errorConsumer.accept(e.getMessage());
			} else {
				LOGGER.error("Timeout (waited {} minutes) while running command: {}", timeoutMinutes, getCommand(), e);
			}
		}
		return returnCode;
	}

	/**
	 * Executes the process as configured and returns the return code of the process (if no timeout was reached).
	 * If an IOException is thrown, it is written to the ProcessWrappers error output if
	 * {@link #writeExceptionsToErrorOutput} is set, otherwise it is logged.
	 * If a TimeoutException occurs, the same TimeoutException is thrown.
	 *
	 * @param timeoutMinutes The timeout in minutes
	 * @return The return code of the process if it finished. -1 if an Exception occurred
	 * @throws TimeoutException If a timeout happened during the execution
	 */
	public int runWithTimeoutException(int timeoutMinutes) throws TimeoutException {
		// Unlike runWithTimeout, timeouts propagate here; only IOException is swallowed and
		// reported as -1.
		int returnCode = -1;
		try {
			returnCode = run(timeoutMinutes);
		} catch (IOException e) {
			handleExceptionDuringProcessCall(e, writeExceptionsToErrorOutput, errorConsumer);
		}
		return returnCode;
	}

	private static class ProcessOutputReader implements ProcessUtils.IStreamConsumer {

		private final Consumer<String> outputHandler;

		private ProcessOutputReader(Consumer<String> outputHandler) {
			CCSMAssert.isNotNull(outputHandler, "The outputHandler consumer of the ProcessOutputReader may not be null");
			this.outputHandler = outputHandler;
		}

		@Override
		public void consume(InputStream stream) throws IOException {
			try (BufferedReader br = new BufferedReader(
					new InputStreamReader(stream, ProcessUtils.CONSOLE_CHARSET))) {
				String nextLine;
				// Reads until end of stream, so this blocks until the process closes the stream;
				// each line is passed without its terminator.
				while ((nextLine = br.readLine()) != null) {
					outputHandler.accept(nextLine);
				}
			}
		}
	}
}
