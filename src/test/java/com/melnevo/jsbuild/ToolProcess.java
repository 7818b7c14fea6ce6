package com.melnevo.jsbuild;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Runs a command-line tool of the build in its own JVM with the given working directory, as a user starts it. */
public record ToolProcess(int exitCode, String output) {

	/** Runs the main class with the arguments in the directory and returns its exit code and output. */
	public static ToolProcess run(Path directory, Class<?> mainClass, String... arguments)
			throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), mainClass.getName()));
		command.addAll(List.of(arguments));
		Process process = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new ToolProcess(process.waitFor(), output);
	}
}
