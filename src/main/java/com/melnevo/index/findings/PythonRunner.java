package com.melnevo.index.findings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Runs a Python tool as module of the Python interpreter ({@code python3 -m <module> ...}). The interpreter can be
 * configured with the system property {@value #PYTHON_EXECUTABLE_PROPERTY}.
 */
public class PythonRunner {

	/** System property naming the Python interpreter to use. */
	public static final String PYTHON_EXECUTABLE_PROPERTY = "com.melnevo.python.executable";

	/** The interpreter used if none is configured. */
	private static final String DEFAULT_PYTHON_EXECUTABLE = "python3";

	/** The module of the tool, e.g. "bandit". */
	private final String module;

	public PythonRunner(String module) {
		this.module = module;
	}

	/** Returns the Python interpreter to use. */
	public static String getPythonExecutable() {
		return System.getProperty(PYTHON_EXECUTABLE_PROPERTY, DEFAULT_PYTHON_EXECUTABLE);
	}

	/**
	 * Runs the tool with the arguments in the working directory (the current one if {@code null}).
	 *
	 * @throws IOException
	 *             if the tool could not be run or did not end with the expected return code.
	 */
	public ProcessUtils.ExecutionResult exec(@Nullable CanonicalFile workingDir, int expectedReturnCode,
			String... arguments) throws IOException {
		return exec(workingDir, Set.of(expectedReturnCode), arguments);
	}

	/**
	 * Runs the tool with the arguments in the working directory (the current one if {@code null}).
	 *
	 * @throws IOException
	 *             if the tool could not be run or did not end with one of the expected return codes.
	 */
	public ProcessUtils.ExecutionResult exec(@Nullable CanonicalFile workingDir, Set<Integer> expectedReturnCodes,
			String... arguments) throws IOException {
		List<String> command = new ArrayList<>();
		command.add(getPythonExecutable());
		command.add("-m");
		command.add(module);
		command.addAll(Arrays.asList(arguments));
		ProcessBuilder builder = new ProcessBuilder(command);
		if (workingDir != null) {
			builder.directory(workingDir);
		}
		ProcessUtils.ExecutionResult result = ProcessUtils.execute(builder);
		if (!expectedReturnCodes.contains(result.getReturnCode())) {
			throw new IOException("Execution of " + String.join(" ", command) + " failed with return code "
					+ result.getReturnCode() + " (expected " + expectedReturnCodes + "): " + result.getStderr());
		}
		return result;
	}

	/** Returns the trimmed first line the tool prints for {@code --version}. */
	public String executeVersionInfoRaw() throws IOException {
		ProcessUtils.ExecutionResult result = exec(null, 0, "--version");
		String output = result.getStdout();
		if (StringUtils.isEmpty(output.trim())) {
			output = result.getStderr();
		}
		return StringUtils.getFirstLine(output.trim()).trim();
	}

	/** Verifies that the Python interpreter can be run. */
	public static void verifyPythonExecutable() throws SolmeRioException {
		String executable = getPythonExecutable();
		try {
			ProcessUtils.ExecutionResult result = ProcessUtils.execute(new ProcessBuilder(executable, "--version"));
			if (result.getReturnCode() != 0) {
				throw new SolmeRioException("The Python interpreter '" + executable + "' failed: " + result);
			}
		} catch (IOException e) {
			throw new SolmeRioException("Could not run the Python interpreter '" + executable
					+ "'. Ensure that Python 3 is installed and on the PATH or configure it with -D"
					+ PYTHON_EXECUTABLE_PROPERTY + ".", e);
		}
	}
}
