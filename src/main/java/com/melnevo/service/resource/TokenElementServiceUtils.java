/*
 * Builds the view of one stored file for the token element service. It loads the file's token
 * element from the content index at a given history point. Most files are then wrapped in a
 * FormattedTokenElementInfo that carries code links from a shared list of link providers, plus
 * issue references whose ids resolve to existing issues or spec items. Simulink data dictionaries
 * instead are rendered as line-based text and tokenized as plain lines. For C, C++ and Objective-C
 * elements it also gathers the macro definitions and include search paths needed to parse them,
 * drawing on the code scope, target triple, path-dependent define and compile command indexes.
 */
package com.melnevo.service.resource;

import com.melnevo.index.issue_reference.IssueReferenceIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.resource.CompilationCommand;
import org.solmerio.engine.index.resource.CompileCommandIndex;
import org.solmerio.engine.index.resource.EExtendedResourceType;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.code_links.ICodeLinkProvider;
import com.melnevo.index.resource.code_links.IncludeDirectiveLinkProvider;
import com.melnevo.index.resource.code_links.MethodDeclarationLinkProvider;
import com.melnevo.index.resource.code_links.TypeDependencyLinkProvider;
import com.melnevo.index.resource.code_links.VariableDefinitionLinkProvider;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.element_details.IncludeSearchPathEntry;
import com.melnevo.index.resource.element_details.TargetTripleElementDetail;
import org.solmerio.engine.index.issue_reference.EIssueReferenceType;
import com.melnevo.index.resource.issue_reference.IssueReference;
import com.melnevo.index.resource.preprocessor.CppCodeScopePreprocessorInputsIndex;
import com.melnevo.index.resource.preprocessor.CppContentSynchronizationHelper;
import com.melnevo.index.resource.preprocessor.CppPathDependentProfileDefinesIndex;
import com.melnevo.index.resource.retrieval_strategy.WorkItemHistoryAccessOptionExpander;
import com.melnevo.index.simulink.tracing.SimulinkCodeTraceLinkProvider;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.jspecify.annotations.Nullable;

/** Utility class for {@link TokenElementService}. */
public final class TokenElementServiceUtils {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Shared provider factories, run in this order: method declarations, variable definitions,
	 * type dependencies, Simulink code traces, include directives. Registration appends at the
	 * end. The copy-on-write list lets createFormattedElementInfo iterate a stable snapshot while
	 * a registration adds to it.
	 */
	private static final List<IFactory<ICodeLinkProvider, NeverThrownRuntimeException>> CODE_LINK_PROVIDER_FACTORIES =
			new CopyOnWriteArrayList<>(Arrays.asList(MethodDeclarationLinkProvider::new,
					VariableDefinitionLinkProvider::new,
					TypeDependencyLinkProvider::new,
					SimulinkCodeTraceLinkProvider::new,
					IncludeDirectiveLinkProvider::new));

	/**
	 * Registers a further code link provider, which then runs after the built-in ones for every file. A factory for a
	 * provider class that is already registered is ignored.
	 */
	public static synchronized void registerCodeLinkProviderFactory(
			IFactory<ICodeLinkProvider, NeverThrownRuntimeException> factory) {
		// A provider's identity is its runtime class, so the new factory is invoked once just to
		// learn that class; the probe instance is then discarded.
		Class<?> providerClass = factory.create().getClass();
		// Every already registered factory is also invoked to compare classes. Because the method
		// is synchronized, this check and the add happen as one step with respect to other
		// registrations.
		if (CODE_LINK_PROVIDER_FACTORIES.stream().noneMatch(existing -> existing.create().getClass() == providerClass)) {
			CODE_LINK_PROVIDER_FACTORIES.add(factory);
		}
	}

	/** Retrieves a {@link TokenElementInfo} for the given path. */
	public static TokenElementInfo retrieveElement(UniformPath uniformPath, ProjectStorageSystem projectStorageSystem,
												   HistoryAccessOption historyAccessOption) throws StorageException {

		// explicitly use path to code of model generated file instead of files itself,
		// e.g. file /MyModel/sltest_bin/_sharedutils/mdl2rtwTypedefs.h has no content,
		// but model generated file (e.g. /MyModel/MyModel.c) contains referenced include file
		uniformPath = uniformPath.resolveToCodePath();

		// Opens the content index for the resolved path string at the requested history point.
		TokenElementIndex index = ResourceServiceUtils.openContentIndex(uniformPath.toString(), historyAccessOption,
				projectStorageSystem);

		TokenElementInfo element = index.getTokenElementByPath(uniformPath);
		// A missing element is logged as a warning and returned as null, so callers must handle
		// null.
		if (element == null) {
			LOGGER.warn("Content not found for " + uniformPath + " (" + historyAccessOption + ")");
			return null;
		}
		return element;
	}

	/**  Retrieves a {@link TokenElementInfo} with its computed links which can be identified by their path. */
	public static @Nullable FormattedTokenElementInfo getFormattedTokenElementInfo(ProjectStorageSystem projectStorageSystem,
																		   HistoryAccessOption historyAccessOption,
																		   UniformPath uniformPath) throws StorageException {
		TokenElementInfo tokenElementInfo = retrieveElement(uniformPath, projectStorageSystem, historyAccessOption);

		// Null from retrieveElement is passed on unchanged.
		if (tokenElementInfo == null) {
			return null;
		}

		// The resource types are looked up once here and handed to whichever branch builds the
		// result.
		EnumSet<EExtendedResourceType> extendedResourceTypes =
				projectStorageSystem.openProjectIndex(ExtendedResourceTypeIndex.class, historyAccessOption).getResourceTypes(uniformPath.toString());

		// Only elements in the Simulink language whose resource types include the data dictionary
		// flag take the dictionary branch.
		if (tokenElementInfo.getLanguage() == ELanguage.SIMULINK &&
				projectStorageSystem.openProjectIndex(ExtendedResourceTypeIndex.class, historyAccessOption)
						.getResourceTypes(uniformPath.toString()).contains(EExtendedResourceType.SIMULINK_DATA_DICTIONARY)) {
			return buildFormattedElementForSimulinkDataDictionary(tokenElementInfo, projectStorageSystem, historyAccessOption, extendedResourceTypes);
		}
		// ensures the tokens are computed
		tokenElementInfo.getTokens();
		// All other elements get their code links and issue references.
		return retrieveElementInfo(tokenElementInfo, projectStorageSystem, historyAccessOption, extendedResourceTypes);
	}

	private static FormattedTokenElementInfo buildFormattedElementForSimulinkDataDictionary(TokenElementInfo tokenElementInfo,
																					ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption,
																					EnumSet<EExtendedResourceType> extendedResourceTypes)
			throws StorageException {
		// The element's stored content is not used here; the text is rebuilt from the dictionary
		// object held in the data dictionary index.
		SimulinkDataDictionary dataDictionary =
				projectStorageSystem.openProjectIndex(SimulinkDataDictionaryIndex.class, historyAccessOption).getDataDictionaryByUniformPath(tokenElementInfo.getUniformPath());
		String text = dataDictionary.buildLineBasedRepresentation();
		List<IToken> tokens = ScannerUtils.getTokens(text, ELanguage.LINE, tokenElementInfo.getUniformPath());
		// The new element keeps the original path and details but switches to the LINE language,
		// carries empty lists for the other collections and holds the freshly scanned tokens. No
		// link providers or issue references are applied to it.
		TokenElementInfo elementWithTokens = new TokenElementInfo(tokenElementInfo.getUniformPath(), ELanguage.LINE,
				false, text, Collections.emptyList(), tokenElementInfo.getDetails(), tokens,
				Collections.emptyList());
		return new FormattedTokenElementInfo(elementWithTokens, extendedResourceTypes);
	}

	private static FormattedTokenElementInfo retrieveElementInfo(TokenElementInfo elementInfo,
																 ProjectStorageSystem projectStorageSystem,
																 HistoryAccessOption historyAccessOption,
																 EnumSet<EExtendedResourceType> extendedResourceTypes)
			throws StorageException {
		// Links are computed first, and the issue references are then added into the formatted
		// tokens.
		FormattedTokenElementInfo formattedTokenElement =
				createFormattedElementInfo(elementInfo, historyAccessOption, projectStorageSystem, extendedResourceTypes);

		IssueReferenceIndex issueReferenceIndex =
				projectStorageSystem.openProjectIndex(IssueReferenceIndex.class, historyAccessOption);
		List<IssueReference> issueReferences = issueReferenceIndex.getIssueReferences(elementInfo.getUniformPath());

		// When the index has no reference list for the path, the element is returned with links
		// only.
		if (issueReferences == null) {
			return formattedTokenElement;
		}

		Map<MelnevoIssueId, List<IssueReference>> issueReferencesById = getIssueReferencesById(issueReferences);

		List<IssueReference> matchedIssueReferences = new ArrayList<>();
		// Only ids confirmed by the issue or spec item indexes contribute. Each confirmed id pulls
		// in its whole group, so two references to the same issue are both added.
		for (MelnevoIssueId matchedIssueReferenceId : getIssueReferenceIds(projectStorageSystem, issueReferences, historyAccessOption)) {
			matchedIssueReferences.addAll(issueReferencesById.get(matchedIssueReferenceId));
		}

		formattedTokenElement.addIssueReferencesIntoFormattedTokens(matchedIssueReferences);

		return formattedTokenElement;
	}

	/**
	 * Groups references by id and keeps input order within each group; for example, references A
	 * (id 1), B (id 2) and C (id 1) give {1: [A, C], 2: [B]}.
	 */
	private static Map<MelnevoIssueId, List<IssueReference>> getIssueReferencesById(List<IssueReference> issueReferences) {
		Map<MelnevoIssueId, List<IssueReference>> issueReferencesById = new HashMap<>();

		for (IssueReference issueReference : issueReferences) {
			MelnevoIssueId issueReferenceId = issueReference.getId();
			List<IssueReference> existingIssueReference =
					issueReferencesById.computeIfAbsent(issueReferenceId, key -> new ArrayList<>());
			existingIssueReference.add(issueReference);
			issueReferencesById.put(issueReferenceId, existingIssueReference);
		}

		return issueReferencesById;
	}

	@SuppressWarnings("deprecation")
	private static List<MelnevoIssueId> getIssueReferenceIds(ProjectStorageSystem projectStorageSystem, List<IssueReference> issueReferences,
															   HistoryAccessOption historyAccessOption) throws StorageException {
		// Issue references and spec item references are split by type; references of any other
		// type are ignored.
		List<MelnevoIssueId> issueReferenceIds =
				issueReferences.stream().filter(issueReference -> issueReference.getType() == EIssueReferenceType.ISSUE)
				.map(IssueReference::getId).collect(Collectors.toList());
		// Spec item ids are grouped by connector because each connector gets its own history
		// access option below.
		Map<String, List<MelnevoIssueId>> requirementReferenceIdsByConnector =
				issueReferences.stream().filter(issueReference -> issueReference.getType() == EIssueReferenceType.SPEC_ITEM)
				.map(IssueReference::getId).collect(Collectors.groupingBy(MelnevoIssueId::getConnectorId));
		// Issues are looked up without the caller's history option. Null entries from the lookup
		// are dropped before their ids are collected.
		IssueIndex issueIndex = projectStorageSystem.openProjectIndex(IssueIndex.class, null);
		List<MelnevoIssueId> allIssuesId =
				issueIndex.getIssues(issueReferenceIds).stream().filter(Objects::nonNull).map(MelnevoIssue::getId).collect(Collectors.toList());

		WorkItemHistoryAccessOptionExpander historyAccessOptionExpander = new WorkItemHistoryAccessOptionExpander(projectStorageSystem);
		for (Map.Entry<String, List<MelnevoIssueId>> entry : requirementReferenceIdsByConnector.entrySet()) {
			String connectorId = entry.getKey();
			// Derives the history option for this connector's spec items from the caller's option.
			HistoryAccessOption specItemHistoryAccessOption = historyAccessOptionExpander.resolveHistoryAccessOptionForConnector(historyAccessOption, connectorId);
			SpecItemIndex specItemIndex =
					projectStorageSystem.openProjectIndex(SpecItemIndex.class, specItemHistoryAccessOption);

			// Adds the ids that this connector's spec item index reports for its references.
			allIssuesId.addAll(specItemIndex.getContainedKeys(entry.getValue()));
		}

		// The result lists the confirmed issue ids first, then the spec item ids, connector by
		// connector.
		return allIssuesId;
	}

	/**  Computes {@link FormattedTokenElementInfo} which contains the TokenElementInfo and its computed links. */
	public static FormattedTokenElementInfo createFormattedElementInfo(TokenElementInfo elementInfo,
																		HistoryAccessOption historyAccessOption,
																		ProjectStorageSystem projectStorage,
																		Set<EExtendedResourceType> extendedResourceTypes)
			throws StorageException {

		FormattedTokenElementInfo info = new FormattedTokenElementInfo(elementInfo, extendedResourceTypes);

		// Languages without a shallow parser get no links.
		if (!ShallowParserFactory.supportsLanguage(elementInfo.getLanguage())) {
			return info;
		}

		// A fresh provider is created for each factory on each call, so providers carry no state
		// from one file to the next.
		for (IFactory<ICodeLinkProvider, NeverThrownRuntimeException> factory : CODE_LINK_PROVIDER_FACTORIES) {
			try {
				factory.create().registerLinks(info, projectStorage, historyAccessOption);
			} catch (Exception e) {
				LOGGER.error("Exception while computing links for file " + elementInfo.getUniformPath(), e);
			}
		}

		return info;
	}

	/**
	 * Computes the {@link CompilationInfo} (initial macro definitions and include search paths) that can be used to parse
	 * the given C/C++ code element.
	 */
	public static @Nullable CompilationInfo computeCompilationInfo(TokenElementInfo elementInfo,
																   ProjectStorageSystem projectStorage,
																   HistoryAccessOption historyAccessOption)
			throws StorageException {
		ELanguage language = elementInfo.getLanguage();
		// Languages outside the C and Objective-C families yield null.
		if (!language.isCppOrC() && !language.isObjectiveCOrObjectiveCpp()) {
			return null;
		}

		CodeScopeDetail codeScopeDetail =
				elementInfo.getFirstDetailOfType(CodeScopeDetail.class)
						.orElse(null);
		// Without a code scope detail there is no key for the preprocessor inputs, so the result
		// is null.
		if (codeScopeDetail == null) {
			return null;
		}
		// A missing target triple becomes the empty string within the lookup key.
		String effectiveTargetTriple = elementInfo.getFirstDetailOfType(TargetTripleElementDetail.class)
				.map(TargetTripleElementDetail::getTargetTriple)
				.orElse("");
		// The key combines the code scope name, the language and the triple. This index is opened
		// without the caller's history option.
		CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs codeScopeInputs =
				projectStorage.openProjectIndex(CppCodeScopePreprocessorInputsIndex.class, null)
						.getInputs(new CppCodeScopePreprocessorInputsIndex.CodeScopeInputsKey(codeScopeDetail.getCodeScopeName(), language,
								effectiveTargetTriple));
		// No stored inputs for the key means no compilation info.
		if (codeScopeInputs == null) {
			return null;
		}

		/* path-dependent (profile-default) macros only apply if at least part of the composed initial macros
		 * consist of profile prelude changes */
		List<MacroDefinition> pathDependentOverride = null;
		// If the inputs are not path dependent, the override stays null when passed to the
		// composition. If they are, the file's own defines are required, and a missing entry
		// yields null rather than composing without them.
		if (codeScopeInputs.prependTextIsPathDependent()) {
			pathDependentOverride =
					projectStorage.openProjectIndex(CppPathDependentProfileDefinesIndex.class, historyAccessOption)
							.getDefines(elementInfo.getUniformPath());
			if (pathDependentOverride == null) {
				return null;
			}
		}

		// Requests commands for just this one path and takes the first entry of the returned list.
		CompilationCommand compilationCommand =
				projectStorage.openProjectIndex(CompileCommandIndex.class, historyAccessOption)
						.getCommands(List.of(elementInfo.getUniformPath()))
						.getFirst();
		// The initial macros are composed from the scope inputs, the optional path-dependent
		// override, the compile command and the language.
		List<MacroDefinition> initialMacros = CppContentSynchronizationHelper.composeInitialMacros(codeScopeInputs,
				pathDependentOverride, compilationCommand, language);
		// Each macro is rendered through its toString form for the result.
		List<String> initialMacroDefinitions = CollectionUtils.map(initialMacros, MacroDefinition::toString);
		// The include search paths also depend on the compile command, not on the code scope
		// alone.
		List<IncludeSearchPathEntry> includeSearchPaths = codeScopeInputs.includeSearchPathEntries(compilationCommand);
		return new CompilationInfo(initialMacroDefinitions, includeSearchPaths);
	}

	/**
	 * The constructor throws, so no instance can be created, even through reflection.
	 */
	private TokenElementServiceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
