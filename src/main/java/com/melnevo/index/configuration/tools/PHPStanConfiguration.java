/*
 * Configures PHPStan for the analysis by tying three settings, the active checks and a bundled
 * archive into one trigger. The three code-scope-aware settings are a rule level, error patterns
 * to ignore and boolean parameters. When PHPStan is among the requested tools, these settings are
 * registered as global options. At project creation, if any checks are active, the bundled phar
 * must exist before a parallel, expensive change-processor trigger for PHPStanFindingSynchronizer
 * is created. That trigger carries the active checks and the three settings. Tool validation runs
 * "php" and "composer" through a shared availability check and compares their parsed versions
 * against minimums.
 */
package com.melnevo.index.configuration.tools;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import com.melnevo.index.findings.phpstan.PHPStanFindingSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.util.NativeLibUtil;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.version.Version;

/** Configuration for the PHPStan static analysis tool. */
@SuppressWarnings({"unchecked", "rawtypes"})
public class PHPStanConfiguration extends ToolConfigurationBase {

	private static final Logger LOGGER = LogManager.getLogger();
	// Anchored with ^ and no MULTILINE flag, so only the start of stdout is tried: "PHP 8.1.2
	// (cli)" captures "8.1.2", while a banner that does not begin with "PHP " fails.
	private static final Pattern PHP_VERSION_PATTERN = Pattern.compile("^PHP (\\d+\\.\\d+(?:\\.\\d+)?)\\s*");
	// Compared with isGreaterOrEqual, so 7.2 itself passes and 7.1.33 fails.
	private static final Version MINIMUM_PHP_VERSION = new Version(7, 2);
	// The word "version " is optional, so both "Composer version 2.5.1" and "Composer 2.5.1" yield
	// the named group "2.5.1".
	private static final Pattern COMPOSER_VERSION_PATTERN = Pattern.compile("^Composer (version )?(?<version>\\d+\\.\\d+(?:\\.\\d+)?)\\s*");
	// Composer 2.1.x fails this check, and 2.2 or newer passes.
	private static final Version MINIMUM_COMPOSER_VERSION = new Version(2, 2);

	/** The category identifier attached to findings published by PHPStan. */
	public static final String FINDING_CATEGORY = "PHPStan";
	private static final String DESCRIPTIONS_PATH = "phpstan";
	// Mappings live in the same resource directory as the check descriptions, giving
	// "phpstan/check-mappings.tsv".
	private static final String MAPPINGS_TSV = DESCRIPTIONS_PATH + "/check-mappings.tsv";

	// The default -1 reaches the trigger unchanged under the "level" parameter.
	@ConfigExposed(name = "PHPStan: Level", description = """
			Custom rule level to pass to the "level" parameter of PHPStan.
			Default is `-1` which translates to `max`.
			
			*Attention:*
			Changing this value leads to PHPStan checks being disabled, even when they are enabled in the analysis profile.
			""", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private CodeScopeAware<Integer> level = CodeScopeAware.defaultCodeScopeWithValue(-1);

	// Defaults to an empty list, so no error patterns are ignored unless configured.
	@ConfigExposed(name = "PHPStan: Ignore Errors", description = """
			Custom values to pass to the "ignoreErrors" parameter of PHPStan.
			Values should be separated by new lines.
			""", multilineText = true)
	private CodeScopeAware<List<String>> ignoreErrors = CodeScopeAware.defaultCodeScopeWithValue(new ArrayList<>());

	// Defaults to a single entry that turns inferPrivatePropertyTypeFromConstructor on.
	@ConfigExposed(name = "PHPStan: Additional Parameters", description = """
			Additional boolean parameters to pass to the PHPStan analysis.
			E.g., `inferPrivatePropertyTypeFromConstructor` -> `true`
			""", multilineText = true)
	private CodeScopeAware<PairList<String, Boolean>> additionalParameters = CodeScopeAware.defaultCodeScopeWithValue(new PairList<>(Map.of("inferPrivatePropertyTypeFromConstructor", true)));

	/** Creates a new rule configuration. */
	public PHPStanConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.PHPSTAN, FINDING_CATEGORY, MAPPINGS_TSV, "");
		// Field initializers have already run at this point, because they execute right after the
		// superclass constructor returns.
		declareCodeScopeAware();
	}

	@Override
	protected String getDescription(String ruleId) {
		return getDescriptionFromPath(ruleId, DESCRIPTIONS_PATH);
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Asks for the active checks of each of the project's code scopes, and a null result means
		// PHPStan is off.
		CodeScopeAware<Collection<String>> activeChecksPerCodeScope =
				getActiveCheckPerCodeScope(proxy.getCodeScopeNames());
		if (activeChecksPerCodeScope == null) {
			// PHPStan is not enabled.
			return;
		}

		// Fails project configuration before any trigger exists if the bundled phar is missing.
		checkNativeZipPresence();
		TriggerBuilder<PHPStanFindingSynchronizer> triggerBuilder =
				TriggerBuilder.ofChangeProcessor(PHPStanFindingSynchronizer.class).withConcurrency(
						ETriggerConcurrency.PARALLEL);
		// Marks the trigger as expensive for the scheduler.
		triggerBuilder.configureScheduling(config -> config.setCost(ETriggerCost.EXPENSIVE));
		triggerBuilder.setTriggerParameter("active-rules", activeChecksPerCodeScope);
		// The settings are passed as whole CodeScopeAware objects, so the trigger gets the values
		// for every code scope, not one resolved value.
		triggerBuilder.setTriggerParameter("level", level);
		triggerBuilder.setTriggerParameter("ignore-errors", ignoreErrors);
		triggerBuilder.setTriggerParameter("additional-parameters", additionalParameters);
		proxy.createTrigger(triggerBuilder);
		// The trigger is created first, then the superclass performs its own project
		// configuration.
		super.configureProjectInternal(proxy);
	}

	@Override
	public void validateTools() throws ProjectConfigurationException {
		// A php executable that is missing or too old makes the shared check throw, which fails
		// validation.
		AnalysisToolsConfigurationUtils.checkProgramAvailability("php",
				PHPStanConfiguration::isPhpAvailable,
				true);
		// The boolean result is discarded, so a Composer problem only produces a warning and never
		// fails validation.
		isComposerAvailable();
	}

	private static boolean isPhpAvailable(ProcessUtils.ExecutionResult result) {
		// A timeout, an interruption or a nonzero exit code rejects PHP before stdout is
		// inspected.
		if (result.terminatedByTimeoutOrInterruption() || result.getReturnCode() != 0) {
			return false;
		}

		Matcher matcher = PHP_VERSION_PATTERN.matcher(result.getStdout());
		if (!matcher.find()) {
			return false;
		}

		try {
			// An unparsable version string is logged and treated as unavailable, not thrown.
			Version version = Version.parseVersion(matcher.group(1));
			return version.isGreaterOrEqual(MINIMUM_PHP_VERSION);
		} catch (FormatException e) {
			LOGGER.warn("Unable to parse PHP version from: {}", result.getStdout(), e);
			return false;
		}
	}

	/**
	 * Checks whether Composer is installed on the given host and whether it fulfills the minimum required version.
	 *
	 * @return a value indicating whether the host can facilitate Composer analysis.
	 */
	public static boolean isComposerAvailable() {
		// Turns the exception from the shared check into a false result.
		try {
			AnalysisToolsConfigurationUtils.checkProgramAvailability("composer", PHPStanConfiguration::isComposerAvailable, true);
			return true;
		} catch (ProjectConfigurationException e) {
			return false;
		}
	}

	private static boolean isComposerAvailable(ProcessUtils.ExecutionResult result) {
		// An empty Optional means Composer is usable, and any message is logged together with the
		// execution result.
		Optional<String> composerError = getComposerError(result);
		if (composerError.isPresent()) {
			LOGGER.warn("""
					{} Melnevo will not be able to resolve composer dependencies during analysis.
					{}""", composerError.get(), result);
			return false;
		}
		return true;
	}

	private static Optional<String> getComposerError(ProcessUtils.ExecutionResult result) {
		// Checks run in order: execution failure, version line missing, unparsable version, then
		// too old, and the first one hit supplies the message.
		if (result.getReturnCode() != 0 || result.terminatedByTimeoutOrInterruption()) {
			return Optional.of("Failed to execute \"composer\".");
		}

		Matcher matcher = COMPOSER_VERSION_PATTERN.matcher(result.getStdout());
		if (!matcher.find()) {
			return Optional.of("Could not detect composer version.");
		}

		try {
			Version composerVersion = Version.parseVersion(matcher.group("version"));
			// For example, "Composer version 2.1.14" parses to 2.1.14, which is below 2.2 and
			// yields the too-old message.
			if (!composerVersion.isGreaterOrEqual(MINIMUM_COMPOSER_VERSION)) {
				return Optional.of(
						"Composer version %s is older than the minimum required version %s.".formatted(composerVersion,
								MINIMUM_COMPOSER_VERSION));
			}
		} catch (FormatException e) {
			return Optional.of("Unable to parse composer version.");
		}

		return Optional.empty();
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Runs for every call, even when PHPStan is not among the requested tools.
		autoExpose(template.getCodeScope());
		if (tools.contains(EAnalysisTool.PHPSTAN)) {
			super.registerQualityIndicators(template, languages, tools);

			template.registerConfiguration(this);
			// Options are looked up by field name as a string, so renaming a field requires
			// updating these three lines.
			template.registerGlobalOptionCodeScopeAware(getOptionForField("level", template.getCodeScope()));
			template.registerGlobalOptionCodeScopeAware(getOptionForField("ignoreErrors", template.getCodeScope()));
			template.registerGlobalOptionCodeScopeAware(getOptionForField("additionalParameters", template.getCodeScope()));
		}
	}

	private static void checkNativeZipPresence() throws ProjectConfigurationException {
		// The archive path is recomputed on each call from the native library directory.
		Path nativeLib = getPhpStanArchive();
		if (!Files.exists(nativeLib)) {
			throw new ProjectConfigurationException(
					"Bundled PHPStan installation was not found in path: " + nativeLib.toAbsolutePath());
		}
	}

	/** Returns the path of the bundled PHPStan archive. */
	public static Path getPhpStanArchive() {
		// Resolves "phpstan.phar" inside the native library directory named "phpstan".
		return NativeLibUtil.getNative("phpstan").toPath().resolve("phpstan.phar");
	}
}
