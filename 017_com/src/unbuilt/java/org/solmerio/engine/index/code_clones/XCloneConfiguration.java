package org.solmerio.engine.index.code_clones;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.code_clones.constraint.ICloneClassConstraint;
import org.solmerio.engine.index.code_clones.constraint.XCloneCompareModulesConstraint;
import org.solmerio.engine.index.code_clones.constraint.XCloneConstraint;
import org.solmerio.engine.index.code_clones.constraint.XCloneFilePathToModuleNameResolver;
import org.solmerio.engine.index.code_clones.constraint.XCloneModule;
import org.solmerio.engine.index.code_clones.constraint.XCloneModuleStructureProvider;
import org.solmerio.engine.index.code_clones.constraint.XCloneReferenceModuleConstraint;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

/** Parses the arguments relating to xClones and configures it. */
public class XCloneConfiguration {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Config path. Can be set to mock the source for testability. */
	private static String configPath = EXCloneStartupParameter.X_CLONE_MODULE_CONFIG_PATH.getParameterValue();

	/** Reference module name. Can be set to mock the source for testability. */
	private static String referenceModuleName = EXCloneStartupParameter.X_CLONE_REFERENCE_MODULE_NAME
			.getParameterValue();

	/**
	 * Relevant module names as string (comma separated). Can be set to mock the source for testability.
	 */
	private static String relevantModules = EXCloneStartupParameter.X_CLONE_RELEVANT_MODULES.getParameterValue();

	/**
	 * Creates the {@link XCloneConstraint} to use, by querying the parameters
	 * specified at startup. This returns null if no config path is specified,
	 * otherwise it returns a constraint.
	 */
	public static ICloneClassConstraint createXCloneConstraint() throws ProjectConfigurationException {

		// Without a config path no constraint is built; callers must handle the null result.
		if (configPath == null) {
			return null;
		}

		// Get modules
		List<XCloneModule> xcloneModules = XCloneModuleStructureProvider.getModules(configPath);

		// A config path that yields no modules is treated as a configuration error rather than as
		// "no constraint", so only a missing path disables xClones.
		if (xcloneModules == null || xcloneModules.isEmpty()) {
			throw new ProjectConfigurationException("Processing of module configuration file '" + configPath
					+ "' failed.");
		}

		// Create module resolver
		XCloneFilePathToModuleNameResolver resolver = new XCloneFilePathToModuleNameResolver(xcloneModules);

		// Switch to select xClone configuration
		if (referenceModuleName != null) {

			// Warn in case of added comparison module
			if (relevantModules != null) {
				// The reference module parameter wins over the relevant modules parameter: when
				// both are set, only the reference module constraint is built and the relevant
				// modules are never parsed or checked.
				LOGGER.warn("Ignoring parameter " + EXCloneStartupParameter.X_CLONE_RELEVANT_MODULES.getParameterName()
						+ " as parameter " + EXCloneStartupParameter.X_CLONE_REFERENCE_MODULE_NAME.getParameterName()
						+ " takes precedence.");
			}

			// Check if module is valid
			if (!xcloneModules.stream().anyMatch(m -> m.getName().equals(referenceModuleName))) {
				// The reference name must match a module name in the configuration file exactly,
				// with no trimming or case folding, so " core" does not match "core".
				throw new ProjectConfigurationException("Reference module '" + referenceModuleName
						+ "' does not exist in file '" + configPath + "'");
			}

			// Returns xClone reference module constraint
			return new XCloneReferenceModuleConstraint(resolver, referenceModuleName);
		}

		// Reached only when no reference module is set; with neither parameter set, the default
		// constraint over all modules is returned below.
		if (relevantModules != null) {

			// Get comparison module names and check if they are valid
			List<String> moduleNames = Arrays.asList(relevantModules.split(","));
			// String.split drops trailing empty strings, so "a,b," still yields two names, while
			// "a,,b" yields three and is rejected. Names are trimmed only after this count, so "a,
			// b" is accepted as "a" and "b".
			if (moduleNames.size() != 2) {
				throw new ProjectConfigurationException("Wrong number of modules defined for clone comparison: "
						+ moduleNames);
			}

			// If all parameters are correct use them to instantiate constraint
			// instance
			return new XCloneCompareModulesConstraint(resolver, moduleNames.get(0).trim(), moduleNames.get(1).trim());
		}

		// Returns default xClone constraint.
		return new XCloneConstraint(resolver);
	}

	/** Sets the config path. For testing only. */
	/* package */static void setConfigPath(String path) {
		// These setters replace static state shared by every caller, so tests should restore the
		// values afterwards.
		XCloneConfiguration.configPath = path;
	}

	/** Sets the reference module name. For testing only. */
	/* package */static void setReferenceModuleName(String moduleName) {
		XCloneConfiguration.referenceModuleName = moduleName;
	}

	/** Sets the relevant module names. For testing only. */
	/* package */static void setRelevantModuleNames(String relevantModuleNames) {
		XCloneConfiguration.relevantModules = relevantModuleNames;
	}

}
