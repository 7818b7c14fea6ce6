package com.melnevo.index.resource.preprocessor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.resource.CompilationCommand;
import com.melnevo.index.resource.element_details.IncludeSearchPathEntry;

import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Stores the preprocessor inputs of C/C++ code scopes as an index.
 *
 */
@Index(name = CppCodeScopePreprocessorInputsIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK})
public class CppCodeScopePreprocessorInputsIndex implements IProjectIndex {

	public static final String INDEX_NAME = "cpp-code-scope-preprocessor-inputs";

	/** Separator between the components of the encoded {@link CodeScopeInputsKey}. */
	private static final String KEY_SEPARATOR = "/";

	/** Stores the inputs under the string-encoded {@link CodeScopeInputsKey}. */
	private final ValueIndex<CppCodeScopePreprocessorInputs> delegate;

	public CppCodeScopePreprocessorInputsIndex(IStore store) {
		// Values are stored via Java serialization, so changes to the record types must keep
		// serialVersionUID compatible.
		delegate = ValueIndex.forSerializable(store);
	}

	public @Nullable CppCodeScopePreprocessorInputs getInputs(CodeScopeInputsKey key) throws StorageException {
		return delegate.getValue(encodeKey(key));
	}

	public void setInputs(CodeScopeInputsKey key, CppCodeScopePreprocessorInputs inputs) throws StorageException {
		delegate.setValue(encodeKey(key), inputs);
	}

	private static String encodeKey(CodeScopeInputsKey key) {
		// Example: scope "main", language CPP, triple "x86_64-linux-gnu" gives
		// "main/CPP/x86_64-linux-gnu". The separator is not escaped, so a "/" inside the scope
		// name or triple could make two different keys encode the same way; an empty triple yields
		// a trailing "/".
		return key.codeScopeName().name() + KEY_SEPARATOR + key.language().name() + KEY_SEPARATOR
				+ key.effectiveTargetTriple();
	}

	/**
	 * Strongly typed key for the C/C++ preprocessor inputs index, consisting of the code scope name, the language and
	 * the effective target triple.
	 */
	public record CodeScopeInputsKey(CodeScopeName codeScopeName, ELanguage language, String effectiveTargetTriple) {
	}

	/**
	 * The concrete preprocessor inputs of a C/C++ code scope.
	 *
	 * The profile user defines ({@link #profileUserDefines()}) and the profile target triple defines
	 * ({@link #profileTargetTripleDefines()}) are kept as two separate macro-definition lists. For path-dependent
	 * scopes, callers must provide an override that replaces the stored profile defines.
	 *
	 * @param profileUserDefines           the user-configured profile preprocessor macro definitions
	 * @param profileTargetTripleDefines   the macro definitions of the profile's target triple
	 * @param systemIncludePaths           the system include search paths
	 * @param prependTextIsPathDependent   whether the profile defines depend on the file path; if so, the
	 *                                     override passed to the {@code effective...} methods is used instead
	 */
	@IndexValueClass
	public record CppCodeScopePreprocessorInputs(
			@JsonProperty List<MacroDefinition> profileUserDefines,
			@JsonProperty List<MacroDefinition> profileTargetTripleDefines,
			@JsonProperty List<IncludeSearchPathEntry> systemIncludePaths,
			@JsonProperty boolean prependTextIsPathDependent
	) implements Serializable {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1;

		/**
		 * Returns the profile target triple defines. For path-dependent scopes, this asserts that the override is
		 * present and returns an empty list, since the override already covers these defines.
		 */
		public List<MacroDefinition> effectiveProfileTargetTripleDefines(
				@Nullable List<MacroDefinition> pathDependentProfileDefinesOverride
		) {
			// The override already holds the complete path-dependent profile defines, so returning
			// the stored triple defines too would define them twice.
			if (prependTextIsPathDependent) {
				// Called only for its assertion; a missing override fails even though the returned
				// list ignores it.
				requireOverride(pathDependentProfileDefinesOverride);
				return List.of();
			}
			return profileTargetTripleDefines;
		}

		/**
		 * Returns the profile user defines, or the given override for path-dependent scopes.
		 */
		public List<MacroDefinition> effectiveProfileUserDefines(
				@Nullable List<MacroDefinition> pathDependentProfileDefinesOverride
		) {
			// Outside path-dependent scopes the override is ignored, even if one is given.
			if (prependTextIsPathDependent) {
				return requireOverride(pathDependentProfileDefinesOverride);
			}
			return profileUserDefines;
		}

		/**
		 * Returns the include search path entries of the given compilation command (if any), followed by the
		 * recorded system include paths.
		 */
		public List<IncludeSearchPathEntry> includeSearchPathEntries(@Nullable CompilationCommand compilationCommand) {
			// Command entries come first so that they are searched before the system paths,
			// matching compiler order.
			List<IncludeSearchPathEntry> fromCommand = compileCommandIncludePathEntries(compilationCommand);
			List<IncludeSearchPathEntry> entries = new ArrayList<>(fromCommand.size() + systemIncludePaths.size());
			entries.addAll(fromCommand);
			entries.addAll(systemIncludePaths);
			return entries;
		}

		private static List<IncludeSearchPathEntry> compileCommandIncludePathEntries(
				@Nullable CompilationCommand compilationCommand
		) {
			if (compilationCommand == null) {
				return List.of();
			}
			// Entries come from the command's live list; they are copied into a new list by the
			// caller above.
			return compilationCommand.getIncludePathDetail().getIncludeSearchPathEntries();
		}

		private static List<MacroDefinition> requireOverride(
				@Nullable List<MacroDefinition> pathDependentProfileDefinesOverride
		) {
			// A missing override is a caller error in path-dependent mode, so it is asserted
			// instead of falling back to the stored defines.
			CCSMAssert.isNotNull(pathDependentProfileDefinesOverride,
					"path-dependent profile defines override missing while the code scope is marked path-dependent."
			);
			return pathDependentProfileDefinesOverride;
		}
	}
}
