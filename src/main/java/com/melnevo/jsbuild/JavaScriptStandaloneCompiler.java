/*
 * Command-line entry point that compiles the JavaScript sources found under the current working
 * directory. main sets up a default Log4j configuration at INFO, then initFromCommandLine parses
 * the arguments into the @Option setters, and only after that does run turn the collected
 * key=value pairs into CompileProperties. run always ends the JVM, with exit code 0 on success and
 * 1 on any failure.
 */
package com.melnevo.jsbuild;

import com.melnevo.jsbuild.compiler.CompilationException;

import java.io.File;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.options.Option;

/**
 * Runs the Closure compiler as a standalone command line tool.
 */
public class JavaScriptStandaloneCompiler extends CommandLineBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private final Properties properties = new Properties();

	@Option(shortName = 'p', longName = "properties", description = "Allows to set properties that configure the compilation process. The format is key=value")
	public void setProperties(String propertiesString) {
		// The limit of 2 keeps later '=' signs in the value, so "a=b=c" stores key "a" with value
		// "b=c"; repeating a key overwrites the earlier value.
		String[] parts = propertiesString.split("=", 2);
		if (parts.length != 2) {
			throw new IllegalArgumentException("Expected = sign in property.");
		}
		properties.put(parts[0], parts[1]);
	}

	/**
	 * Main method.
	 */
	public static void main(String[] args) {
		Configurator.initialize(new DefaultConfiguration());
		Configurator.setRootLevel(Level.INFO);

		JavaScriptStandaloneCompiler compiler = new JavaScriptStandaloneCompiler();
		compiler.initFromCommandLine(args);
		compiler.run();
	}

	protected void run() {
		// Made absolute so the compilation paths resolve against the directory the tool was
		// started from.
		File location = Paths.get(".").toFile().getAbsoluteFile();
		CompilationPathParameters params = new CompilationPathParameters(location);
		CompileProperties compileProperties = CompileProperties.from(properties);
		CompilingJavaScriptManager javaScriptManager = new CompilingJavaScriptManager(params, compileProperties);

		try {
			javaScriptManager.runCompiler();
			LOGGER.info("Compilation successful.");
			System.exit(0);
		} catch (InterruptedException | ExecutionException | JsBuildException e) {
			// Expected compiler errors arrive wrapped as a CompilationException cause and get a
			// short message; any other failure is logged with its stack trace.
			if (!(e.getCause() instanceof CompilationException)) {
				LOGGER.error("JavaScript compilation failed badly.", e);
			} else {
				LOGGER.error("Compilation produced errors.");
			}
			System.exit(1);
		}
	}
}
