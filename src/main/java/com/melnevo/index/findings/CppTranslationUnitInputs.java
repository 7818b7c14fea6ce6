/*
 * Gathers, for each C or C++ token element, what an external analysis tool needs for one
 * translation unit: the code scope preprocessor inputs, an optional per-path defines override, the
 * compilation command and the target triple. loadForBasicTokenElements first batch-loads target
 * triples and compilation commands for all paths, then looks up each element's scope inputs by
 * scope name, language and target triple. The resulting map feeds
 * resolveIncludeSearchPathsByUniformPath, and each record builds its include search path entries
 * from its scope inputs together with its compilation command.
 */
package com.melnevo.index.findings;

import com.google.common.collect.Lists;
import com.melnevo.index.resource.CompilationCommand;
import org.solmerio.engine.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.element_details.IncludeSearchPathEntry;
import com.melnevo.index.resource.element_details.IncludeSearchPathUtils;
import com.melnevo.index.resource.element_details.TargetTripleElementDetail;
import com.melnevo.index.resource.preprocessor.CppCodeScopePreprocessorInputsIndex;
import com.melnevo.index.resource.preprocessor.CppPathDependentProfileDefinesIndex;

import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * The scope is a fully resolved bundle like: codeScopeName x language x targetTriple
 *
 * @param codeScopeInputs                    cpp code scope inputs such as build command shared between translation units
 * @param pathDependentProfileDefinesOverride Path-specific profile defines. <code>null</code> if the prepend text of the scope is not path dependent.
 * @param compilationCommand                 compiler arguments such as "clang++" with additional option as specified in the compilation database.
 * @param targetTripleDetail                 resolved target triple
 */
public record CppTranslationUnitInputs(ELanguage language,
									   CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs codeScopeInputs,
									   @Nullable List<MacroDefinition> pathDependentProfileDefinesOverride,
									   @Nullable CompilationCommand compilationCommand,
									   TargetTripleElementDetail targetTripleDetail) {

	/**
	 * Elements are dropped from the result when their scope inputs are missing, or when their
	 * scope needs per-path defines and none exist, so the map can hold fewer keys than there are
	 * elements. If two elements share a uniform path, the later one replaces the earlier.
	 */
	public static Map<String, CppTranslationUnitInputs> loadForBasicTokenElements(
			Collection<BasicTokenElementInfo> elements,
			CppCodeScopePreprocessorInputsIndex codeScopeInputsIndex,
			CppPathDependentProfileDefinesIndex pathDependentProfileDefinesIndex,
			TokenElementIndex tokenElementIndex,
			CompileCommandIndex compileCommandIndex) throws StorageException {
		List<String> uniformPaths = elements.stream()
				.map(BasicTokenElementInfo::getUniformPath)
				.toList();
		Map<String, TargetTripleElementDetail> targetTripleByPath =
				loadTargetTripleDetails(uniformPaths, tokenElementIndex);
		Map<String, CompilationCommand> compilationCommandByPath =
				loadCompilationCommands(uniformPaths, compileCommandIndex);

		Map<String, CppTranslationUnitInputs> inputsByUniformPath = new HashMap<>();
		for (BasicTokenElementInfo element : elements) {
			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);
			// Paths with no target triple detail fall back to TargetTripleElementDetail.EMPTY, so
			// a scope inputs key is still built for them from that detail's triple.
			TargetTripleElementDetail targetTripleDetail = targetTripleByPath.getOrDefault(
					element.getUniformPath(), TargetTripleElementDetail.EMPTY);
			String effectiveTargetTriple = targetTripleDetail.getTargetTriple();
			CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs codeScopeInputs = codeScopeInputsIndex.getInputs(new CppCodeScopePreprocessorInputsIndex.CodeScopeInputsKey(codeScopeName,
					element.getLanguage(), effectiveTargetTriple));
			if (codeScopeInputs == null) {
				// error occurred or no preprocessor defines at all
				continue;
			}
			List<MacroDefinition> pathDependentOverride = null;
			// When the scope's prepend text depends on the path, the per-path defines are
			// required, and an element without them is skipped instead of getting an entry without
			// the override.
			if (codeScopeInputs.prependTextIsPathDependent()) {
				pathDependentOverride = pathDependentProfileDefinesIndex.getDefines(element.getUniformPath());
				if (pathDependentOverride == null) {
					continue;
				}
			}
			// The compilation command is null when the compile command index had none for this
			// path.
			CppTranslationUnitInputs inputs = new CppTranslationUnitInputs(element.getLanguage(), codeScopeInputs,
					pathDependentOverride, compilationCommandByPath.get(element.getUniformPath()),
					targetTripleDetail);
			inputsByUniformPath.put(element.getUniformPath(), inputs);
		}
		return inputsByUniformPath;
	}

	public static Map<String, List<String>> resolveIncludeSearchPathsByUniformPath(
			Map<String, CppTranslationUnitInputs> inputsByUniformPath
	) {
		return inputsByUniformPath.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
				entry -> entry.getValue().resolveIncludeSearchPaths()));
	}

	private List<String> resolveIncludeSearchPaths() {
		return IncludeSearchPathUtils.resolveIncludeSearchPaths(buildIncludeSearchPathEntries());
	}

	public List<IncludeSearchPathEntry> buildIncludeSearchPathEntries() {
		// Entries come from the scope inputs combined with this unit's compilation command, which
		// may be null.
		return codeScopeInputs.includeSearchPathEntries(compilationCommand);
	}

	public List<String> buildExternalToolIncludePathOptions() {
		List<IncludeSearchPathEntry> entries = buildIncludeSearchPathEntries();
		List<String> options = new ArrayList<>(entries.size());
		for (IncludeSearchPathEntry entry : entries) {
			// Each entry's toString form is used directly as the option text passed to the tool.
			options.add(entry.toString());
		}
		return options;
	}

	private static Map<String, TargetTripleElementDetail> loadTargetTripleDetails(
			List<String> uniformPaths,
			TokenElementIndex tokenElementIndex
	) throws StorageException {
		Map<String, TargetTripleElementDetail> targetTripleByPath = new HashMap<>();
		// Token elements are fetched in batches of 500 paths per index call, so 1200 paths take
		// three calls of 500, 500 and 200. Null results are removed, and only the first
		// TargetTripleElementDetail of each element is recorded.
		for (List<String> partition : Lists.partition(uniformPaths, 500)) {
			List<TokenElementInfo> tokenElements = tokenElementIndex.getTokenElements(partition);
			tokenElements.removeIf(Objects::isNull);
			for (TokenElementInfo tokenElement : tokenElements) {
				tokenElement.getFirstDetailOfType(TargetTripleElementDetail.class)
						.ifPresent(detail -> targetTripleByPath.put(tokenElement.getUniformPath(), detail));
			}
		}
		return targetTripleByPath;
	}

	private static Map<String, CompilationCommand> loadCompilationCommands(
			List<String> uniformPaths,
			CompileCommandIndex compileCommandIndex
	) throws StorageException {
		Map<String, CompilationCommand> commandsByPath = new HashMap<>();
		// Results are read by position, so entry i belongs to uniformPaths entry i; null entries
		// mark paths without a command and are left out of the map.
		List<CompilationCommand> commands = compileCommandIndex.getCommands(uniformPaths);
		for (int i = 0; i < uniformPaths.size(); i++) {
			CompilationCommand command = commands.get(i);
			if (command != null) {
				commandsByPath.put(uniformPaths.get(i), command);
			}
		}
		return commandsByPath;
	}
}
