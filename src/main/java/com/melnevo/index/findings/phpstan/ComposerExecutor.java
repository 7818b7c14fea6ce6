package com.melnevo.index.findings.phpstan;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;

/**
 * Runs {@code composer install} to provide the dependencies of PHP code to PHPStan, and recognizes the dependencies
 * and repositories that made it fail, so that they can be removed and composer be run again.
 */
final class ComposerExecutor {

	/** The timeout of an installation. */
	private static final long TIMEOUT_SECONDS = 15 * 60;

	/** Matches required packages that cannot be installed, e.g. "requires vendor/package ^1.0, it could not be found". */
	private static final Pattern FAILING_REQUIREMENT = Pattern
			.compile("requires ([\\w.\\-]+/[\\w.\\-]+)[^,\\n]*,? (?:it could not be found|found [^\\n]* but|but)");

	/** Matches packages reported as missing. */
	private static final Pattern MISSING_PACKAGE = Pattern
			.compile("[Pp]ackage \"?([\\w.\\-]+/[\\w.\\-]+)\"? (?:not found|could not be found)");

	/** Matches URLs of repositories that cannot be accessed. */
	private static final Pattern FAILING_REPOSITORY = Pattern.compile(
			"(?:\"(https?://[^\"]+)\" file could not be downloaded|Failed to (?:clone|download) (\\S+?)[:,\\s]|No driver found to handle VCS repository (\\S+)|repository (\\S+?) (?:could not|is not))");

	private ComposerExecutor() {
	}

	/**
	 * Runs {@code composer install} in the directory (which contains the composer.json).
	 *
	 * @param cacheDirectory
	 *            the cache of composer, relative to the temporary directory if not absolute.
	 */
	static IComposerInstallResult runComposerInstall(Path directory, Path cacheDirectory)
			throws SolmeRioException, IOException {
		Path cache = cacheDirectory.isAbsolute() ? cacheDirectory
				: FileSystemUtils.getTmpDir().toPath().resolve(cacheDirectory);
		ProcessBuilder builder = new ProcessBuilder(List.of(PHPStanFindingSynchronizer.COMPOSER_EXECUTABLE, "install",
				"--no-interaction", "--no-progress", "--no-scripts", "--no-plugins", "--ignore-platform-reqs",
				"--prefer-dist")).directory(directory.toFile());
		builder.environment().put("COMPOSER_CACHE_DIR", cache.toAbsolutePath().toString());
		builder.environment().put("COMPOSER_NO_INTERACTION", "1");
		ProcessUtils.ExecutionResult result = ProcessUtils.execute(builder, null, TIMEOUT_SECONDS);
		if (result.terminatedByTimeoutOrInterruption()) {
			throw new SolmeRioException("composer install timed out in " + directory);
		}
		if (result.getReturnCode() == 0) {
			return new IComposerInstallResult.Success(result.getStdout());
		}
		String output = result.getStdout() + "\n" + result.getStderr();
		return new IComposerInstallResult.Failure(findAll(FAILING_REQUIREMENT, output, MISSING_PACKAGE),
				findAll(FAILING_REPOSITORY, output), output);
	}

	private static Set<String> findAll(Pattern pattern, String output, Pattern... morePatterns) {
		Set<String> matches = new LinkedHashSet<>();
		collect(pattern, output, matches);
		for (Pattern morePattern : morePatterns) {
			collect(morePattern, output, matches);
		}
		return matches;
	}

	private static void collect(Pattern pattern, String output, Set<String> matches) {
		Matcher matcher = pattern.matcher(output);
		while (matcher.find()) {
			for (int group = 1; group <= matcher.groupCount(); group++) {
				if (matcher.group(group) != null) {
					matches.add(matcher.group(group));
					break;
				}
			}
		}
	}

	/** The result of a composer installation. */
	sealed interface IComposerInstallResult {

		/** The installation succeeded. */
		record Success(String output) implements IComposerInstallResult {
		}

		/**
		 * The installation failed.
		 *
		 * @param failingDependencies
		 *            the required packages that could not be installed.
		 * @param invalidRepositories
		 *            the URLs of repositories that could not be accessed.
		 * @param output
		 *            the output of composer.
		 */
		record Failure(Set<String> failingDependencies, Set<String> invalidRepositories, String output)
				implements IComposerInstallResult {
		}
	}
}
