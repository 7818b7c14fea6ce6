/*
 * Keeps one lazily created, process-wide commons-pool of standalone SonarLint engines: callers
 * borrow one with createEngine and must give it back with returnEngine. The pool's factory builds
 * each new engine in its own numbered work directory under a temporary directory that is deleted
 * at shutdown. It loads every jar under the native "sonar" directory as a plugin and enables Java,
 * PHP and Kotlin, plus JS and TS when a system Node.js of at least 14.17 is found. Engine log
 * output passes through a filter that sends a few known messages to this class's logger at info
 * level.
 */
package com.melnevo.index.findings.sonarlint;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.configuration.tools.NodeJsLinterUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.util.NativeLibUtil;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.version.Version;
import org.jspecify.annotations.Nullable;
import org.sonarsource.sonarlint.core.StandaloneSonarLintEngineImpl;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneGlobalConfiguration;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneSonarLintEngine;
import org.sonarsource.sonarlint.core.commons.Language;
import org.sonarsource.sonarlint.core.commons.log.ClientLogOutput;

/**
 * Used for caching {@link StandaloneSonarLintEngine}s.
 */
public class SonarLintEnginePool {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the temporary directory used by the SonarLint engines. */
	public static final String TEMP_DIR_NAME = "sonarlint";

	/** Stores engines for reuse. */
	private static ObjectPool<StandaloneSonarLintEngine> enginePool;

	/**
	 * The minimum Node.js version required for the JS plugin to run.
	 */
	public static final Version REQUIRED_MIN_NODE_JS_VERSION_FOR_JS = new Version(14, 17);

	/**
	 * Creates (or reuses) an engine to perform code analysis.
	 */
	public static StandaloneSonarLintEngine createEngine() throws SolmeRioException, IOException {
		// Locking on the class keeps two concurrent first callers from each building a pool. The
		// borrow below runs outside the lock because GenericObjectPool handles concurrent access
		// itself.
		synchronized (SonarLintEnginePool.class) {
			if (enginePool == null) {
				enginePool = new GenericObjectPool<>(new SonarLintEngineFactory(
						FileSystemUtils.getTemporaryDirectoryDeletedOnShutdown(TEMP_DIR_NAME).getPath().toFile()));
			}
		}
		try {
			return enginePool.borrowObject();
		} catch (Exception e) {
			// Any borrow failure, including an exception thrown by the factory's create, reaches
			// the caller wrapped in a SolmeRioException.
			throw new SolmeRioException(e);
		}
	}

	/** Returns an engine. Should be called in a finally-clause. */
	public static void returnEngine(@Nullable StandaloneSonarLintEngine engine) {
		if (engine == null) {
			return;
		}
		// Failures are logged rather than rethrown, so a call from a finally clause cannot replace
		// the caller's own exception.
		try {
			enginePool.returnObject(engine);
		} catch (Exception e) {
			LOGGER.error("Error returning engine: {}", e, e);
		}
	}

	/**
	 * Logs messages emitted by SonarLint into our logs at the respective level.
	 */
	public static ClientLogOutput createSonarMessageLogger(Logger logger) {
		return (formattedMessage, level) -> logSonarLintMessage(logger, formattedMessage, level);
	}

	private static void logSonarLintMessage(Logger logger, String message, ClientLogOutput.Level level) {
		// Matching messages go to this class's LOGGER at info level, not to the logger passed in,
		// whatever level SonarLint gave them.
		if (isSuppressedSonarLintWarning(message)) {
			LOGGER.info(message);
			return;
		}
		switch (level) {
			case ERROR -> logger.error(message);
			case WARN -> logger.warn(message);
			case INFO -> logger.info(message);
			case DEBUG -> logger.debug(message);
			case TRACE -> logger.trace(message);
			default -> logger.warn("Logged at unknown log level: {}", message);
		}
	}

	/** Known SonarLint messages that are only logged at info level. */
	private static boolean isSuppressedSonarLintWarning(String message) {
		// The first message must match exactly; the other two only need to match as prefixes.
		return message.equals("No workDir in SonarLint") || message.startsWith("Unresolved imports/types")
				|| message.startsWith("Use of preview features");
	}

	/**
	 * Factory for SonarLint engines, which are pooled for reuse.
	 */
	private static class SonarLintEngineFactory extends BasePooledObjectFactory<StandaloneSonarLintEngine> {

		/**
		 * Incremented under lockObject, so each engine gets its own directory: sonar1, sonar2, and
		 * so on.
		 */
		private int counter = 0;

		private final File baseDirectory;

		private final Object lockObject = new Object();

		private SonarLintEngineFactory(File baseDirectory) {
			this.baseDirectory = baseDirectory;
		}

		@Override
		public StandaloneSonarLintEngine create() throws Exception {
			File workDir;
			synchronized (lockObject) {
				counter++;
				workDir = new File(baseDirectory, "sonar" + counter);
			}
			// Deleting and then recreating the directory ensures each engine starts in an empty
			// work directory.
			FileSystemUtils.deleteRecursively(workDir.toPath());
			FileSystemUtils.ensureDirectoryExists(workDir.toPath());
			StandaloneGlobalConfiguration.Builder builder = StandaloneGlobalConfiguration.builder()
					.setSonarLintUserHome(workDir.toPath())
					.setLogOutput(createSonarMessageLogger(LOGGER));

			File libsDirectory = NativeLibUtil.getNative("sonar");
			// Every jar at any depth below the native "sonar" directory becomes a plugin, so the
			// available analyzers depend on what that directory holds.
			for (File lib : FileSystemUtils.listFilesRecursively(libsDirectory, new FileExtensionFilter("jar"))) {
				builder.addPlugin(Paths.get(lib.getAbsolutePath()));
			}
			builder.addEnabledLanguage(Language.JAVA);
			builder.addEnabledLanguage(Language.PHP);
			builder.addEnabledLanguage(Language.KOTLIN);

			try {
				// If no Node.js is found, a ProjectConfigurationException is thrown, caught below
				// and ignored, and the engine is built without JS and TS.
				NodeJsLinterUtils.NodeJsInfo nodeJsInfo = NodeJsLinterUtils.getNodeJSFromSystem();
				// For example, 14.17 or 16.0 qualifies, while 14.16 leaves JS and TS disabled.
				if (nodeJsInfo.version().isGreaterOrEqual(REQUIRED_MIN_NODE_JS_VERSION_FOR_JS)) {
					// The version is handed over through its string form, because SonarLint uses
					// its own Version type.
					builder.setNodeJs(nodeJsInfo.nodeJsPath(),
							org.sonarsource.sonarlint.core.commons.Version.create(nodeJsInfo.version().toString()));

					builder.addEnabledLanguage(Language.JS);
					builder.addEnabledLanguage(Language.TS);
				}
			} catch (ProjectConfigurationException ignored) {
				// we did not find Node.JS on any path
			}
			return new StandaloneSonarLintEngineImpl(builder.build());
		}

		@Override
		public PooledObject<StandaloneSonarLintEngine> wrap(StandaloneSonarLintEngine engine) {
			// Each engine is wrapped as-is, without any extra pooling state.
			return new DefaultPooledObject<>(engine);
		}
	}

}
