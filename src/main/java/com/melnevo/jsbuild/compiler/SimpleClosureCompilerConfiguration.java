package com.melnevo.jsbuild.compiler;

import com.google.javascript.jscomp.CheckLevel;
import com.google.javascript.jscomp.ClosureCodingConvention;
import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.DiagnosticGroup;
import com.google.javascript.jscomp.DiagnosticGroups;
import com.google.javascript.jscomp.DiagnosticType;
import com.google.javascript.jscomp.ImplicitNullabilityCheck;
import com.google.javascript.jscomp.lint.CheckJSDocStyle;
import com.google.javascript.jscomp.lint.CheckNullabilityModifiers;
import com.google.javascript.jscomp.lint.CheckNullableReturn;
import com.google.javascript.jscomp.lint.CheckProvidesSorted;
import com.google.javascript.jscomp.lint.CheckRequiresSorted;
import com.melnevo.jsbuild.CompilationPathParameters;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Configuration for the compilation build step. Sets up the options of closure-compiler.
 * <p>
 * https://github.com/google/closure-compiler/wiki/Warnings
 */
public class SimpleClosureCompilerConfiguration extends ClosureCompilerConfigurationBase {

	/** These diagnostic groups are exempt from error reporting */
	private static final List<DiagnosticGroup> OFF_GROUPS = Arrays.asList(
			DiagnosticGroups.REPORT_UNKNOWN_TYPES,
			new DiagnosticGroup(
					CheckRequiresSorted.REQUIRES_NOT_SORTED,
					CheckProvidesSorted.PROVIDES_NOT_SORTED));

	/** These diagnostic groups are reported at the level given by {@link #getWarningGroupsLevel()} */
	private static final List<DiagnosticGroup> WARNING_GROUPS = Arrays.asList(
			DiagnosticGroups.DEPRECATED,
			DiagnosticGroups.MISSING_CONST_PROPERTY,
			DiagnosticGroups.STRICT_PRIMITIVE_OPERATORS,
			DiagnosticGroups.JSDOC_MISSING_TYPE,
			new DiagnosticGroup(
					CheckJSDocStyle.MISSING_RETURN_JSDOC,
					CheckJSDocStyle.OPTIONAL_PARAM_NOT_MARKED_OPTIONAL,
					CheckJSDocStyle.MISSING_PARAMETER_JSDOC,
					CheckNullabilityModifiers.MISSING_NULLABILITY_MODIFIER_JSDOC,
					CheckNullabilityModifiers.REDUNDANT_NULLABILITY_MODIFIER_JSDOC,
					CheckNullableReturn.NULLABLE_RETURN_WITH_NAME,
					ImplicitNullabilityCheck.IMPLICITLY_NULLABLE_JSDOC),
			DiagnosticGroup.forType(DiagnosticType.disabled("JSC_POSSIBLE_INEXISTENT_PROPERTY",
					"Property {0} never defined on {1}")),
			DiagnosticGroup.forType(DiagnosticType
					.disabled(CheckNullabilityModifiers.NULL_MISSING_NULLABILITY_MODIFIER_JSDOC.key, "")));

	/** Default Constructor. Uses {@link CompilationLevel#SIMPLE_OPTIMIZATIONS} as default optimization level */
	public SimpleClosureCompilerConfiguration(CompilationPathParameters compilationParams, boolean instrumentationEnabled) {
		this(compilationParams, instrumentationEnabled, CompilationLevel.SIMPLE_OPTIMIZATIONS);
	}

	/** Constructor used for custom closure optimisation level */
	protected SimpleClosureCompilerConfiguration(CompilationPathParameters compilationParams,
			boolean instrumentationEnabled, CompilationLevel level) {
		super(compilationParams, instrumentationEnabled, level);
	}

	@Override
	protected void initCustomCompilerOptions(CompilerOptions seed) {
		// the compiled output must be ES5 compliant
		seed.setLanguageIn(CompilerOptions.LanguageMode.STABLE_IN);
		// Input may use STABLE_IN features, which are transpiled down to ES5 for output.
		seed.setLanguageOut(CompilerOptions.LanguageMode.ECMASCRIPT5);
		seed.setPrettyPrint(false);

		seed.setPreferSingleQuotes(true);

		seed.setCodingConvention(new ClosureCodingConvention());

		// enable additional checks
		seed.setCheckSymbols(true);
		seed.setCheckTypes(true);
		seed.setCheckSuspiciousCode(true);
		seed.setCheckDeterminism(true);
		// Global-name and global-this findings are errors, so they fail the build.
		seed.setCheckGlobalNamesLevel(CheckLevel.ERROR);
		seed.setCheckGlobalThisLevel(CheckLevel.ERROR);

		// Rewrite uses of newer library features to polyfills
		seed.setRewritePolyfills(true);
		// Keep closure assertions in the output
		seed.setRemoveClosureAsserts(false);

		// This must run after the options above; the order of calls inside it decides which level
		// wins.
		setDiagnosticGroupCheckLevels();
	}

	/** Returns the check level used for the warning groups. */
	protected CheckLevel getWarningGroupsLevel() {
		// Subclasses override this to make the warning groups visible. By default they are off.
		return CheckLevel.OFF;
	}

	/**
	 * Configures the check levels of the diagnostic groups
	 */
	private void setDiagnosticGroupCheckLevels() {
		// Every registered group starts at ERROR; the later calls then lower specific groups.
		// Reordering the calls would lift those exemptions.
		setCheckLevelForAll(getDefaultClosureCompilerDiagnosticGroups(), CheckLevel.ERROR);
		setCheckLevelForAll(WARNING_GROUPS, getWarningGroupsLevel());
		// OFF_GROUPS go last, so they stay off even if they overlap a warning group.
		setCheckLevelForAll(OFF_GROUPS, CheckLevel.OFF);
	}

	/**
	 * Returns all diagnostic groups registered in Closure.
	 */
	public static Collection<DiagnosticGroup> getDefaultClosureCompilerDiagnosticGroups() {
		return DiagnosticGroups.getRegisteredGroups().values();
	};
}
