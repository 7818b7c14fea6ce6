package com.melnevo.index.findings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs a rule-list updater's main in its own JVM, as a developer starts it: in the given working directory (the
 * updaters write to paths relative to the repository root), with a directory of class path resources in front of the
 * test class path and the given JVM properties (e.g. the tool executable).
 */
public record UpdaterProcess(int exitCode, String output) {

	/** Runs the main class and returns its exit code and output. */
	public static UpdaterProcess run(Path workingDirectory, Path resourceDirectory, Map<String, String> properties,
			Class<?> mainClass) throws IOException, InterruptedException {
		return run(workingDirectory, resourceDirectory, properties, Map.of(), mainClass);
	}

	/** Runs the main class with the given environment variables set (e.g. a PATH with stand-in tools in front). */
	public static UpdaterProcess run(Path workingDirectory, Path resourceDirectory, Map<String, String> properties,
			Map<String, String> environment, Class<?> mainClass) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", resourceDirectory + File.pathSeparator + System.getProperty("java.class.path")));
		properties.forEach((key, value) -> command.add("-D" + key + "=" + value));
		command.add(mainClass.getName());
		ProcessBuilder builder = new ProcessBuilder(command).directory(workingDirectory.toFile());
		builder.environment().putAll(environment);
		Process process = builder.redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new UpdaterProcess(process.waitFor(), output);
	}

	/** Writes an executable shell script that stands in for the tool the updater runs. */
	public static Path writeTool(Path file, String script) throws IOException {
		Files.createDirectories(file.getParent());
		Files.writeString(file, "#!/bin/sh\n" + script);
		Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-xr-x"));
		return file;
	}

	/** Writes the file, creating its directories. */
	public static Path write(Path file, String content) throws IOException {
		Files.createDirectories(file.getParent());
		return Files.writeString(file, content);
	}
}
