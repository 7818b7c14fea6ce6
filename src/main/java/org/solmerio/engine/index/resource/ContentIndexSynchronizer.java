package org.solmerio.engine.index.resource;

import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.PreprocessorExpansionsIndex;
import com.melnevo.index.resource.SystemIncludeFileCacheIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.element_details.TargetTripleElementDetail;
import com.melnevo.index.resource.preprocessor.CppCodeScopePreprocessorInputsIndex;
import com.melnevo.index.resource.preprocessor.CppContentSynchronizationHelper;
import com.melnevo.index.resource.preprocessor.CppPathDependentProfileDefinesIndex;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.preprocessor.c.ParsedMacroProvider;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.preprocessor.iec61131.Iec61131Preprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.iec.IEC61131ContentUtils;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import com.melnevo.index.resource.CompilationCommand;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.HiddenTokenElementDetail;
import com.melnevo.index.resource.element_details.IncludePathDetail;
import org.solmerio.engine.index.shared.element_details.InitialMacroDefinitionsDetail;
import org.solmerio.engine.index.shared.element_details.PrependDirectivesDetail;
import org.solmerio.engine.index.shared.element_details.ProjectModuleTokenElementDetail;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Analysis step which updates the content index. This considers the delta of
 * the basic token element index and the delta of the compile command index in
 * order to decide which elements to update. It uses
 * {@link ShallowParserFactory} in order to get the shallow representation of
 * the resources.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ContentIndexSynchronizer extends AnalysisStepBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Content index */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "content")
	private TokenElementIndex contentIndex;

	/**
	 * Index of the expansions of C preprocessor macros. Used internally
	 * during index construction.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PreprocessorExpansionsIndex preprocessorExpansionsIndex;

	/** Meta index */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	/** Basic token element delta */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta basicTokenElementDelta;

	/** Compile command delta */
	@DeltaSource(CompileCommandIndex.class)
	private KeyDelta compileCommandDelta;

	/** Basic token element index */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	/** Compile command index */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CompileCommandIndex compileCommandIndex;

	/** The preprocessor inputs of the C/C++ code scopes, written by the {@link #cppHelper}. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CppCodeScopePreprocessorInputsIndex codeScopeInputsIndex;

	/** The path-dependent profile defines of C/C++ files, written by the {@link #cppHelper}. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CppPathDependentProfileDefinesIndex pathDependentProfileDefinesIndex;

	/** Path lookup index, for the include lookup of the {@link #cppHelper}. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PathLookupIndex pathLookupIndex;

	/** The cached contents of system include files. */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private SystemIncludeFileCacheIndex systemIncludeFileCacheIndex;

	/** Keeps the C/C++ preprocessing state of the run. Created in {@link #execute()}. */
	private CppContentSynchronizationHelper cppHelper;

	/**
	 * Lookup for include paths. Lazily created. See
	 * {@link #loadCPreprocessingInputs()}.
	 */
	private FileIncludeLookup includeLookup = null;

	/**
	 * Helper for include path lookup. Will be updated during processing if a
	 * lookup happens and will be signaled to other elements that some paths
	 * do not exist in order to avoid unnecessary lookups.
	 */
	private final Set<String> nonExistingPaths = new HashSet<>();

	/**
	 * Helper for include path lookup. Will be updated during processing if a
	 * lookup happens and will be re-used among other elements.
	 */
	private final ConcurrentMap<String, IncludedTokens> cachedTokens = new ConcurrentHashMap<>();

	/**
	 * Meta index value for global preprocessor macros. This is lazily loaded as
	 * well. Default is empty. See {@link #loadCPreprocessingInputs()}.
	 */
	private PrependDirectivesDetail globalMacroDefinitions = null;

	/**
	 * Creates and updates elements in the content index.
	 */
	@Override
	public void execute() throws StorageException {
		cppHelper = new CppContentSynchronizationHelper(metaIndex, basicTokenElementIndex, pathLookupIndex,
				systemIncludeFileCacheIndex, codeScopeInputsIndex, pathDependentProfileDefinesIndex, nonExistingPaths,
				cachedTokens);
		// Deleted elements are removed first, limited to keys the content index actually holds, so
		// that removal only touches existing entries.
		if (!basicTokenElementDelta.getDeletedKeys().isEmpty()) {
			Set<String> containedKeys = contentIndex
					.getContainedUniformPaths(basicTokenElementDelta.getDeletedKeysAsStrings());
			contentIndex.removeTokenElements(new ArrayList<>(containedKeys));
			cppHelper.onDeletedElements(basicTokenElementDelta.getDeletedKeysAsStrings());
		}

		// Keys are collected into a set before turning into a list, so an element changed both
		// directly and through its compile command is processed once.
		List<String> changedKeys = determineChangedKeys();

		if (changedKeys.isEmpty()) {
			// Early exit
			return;
		}

		// Both lookups use the same key list, so elements and compilation commands line up by
		// index; the loop relies on this positional match.
		List<BasicTokenElementInfo> elements = basicTokenElementIndex.getValues(changedKeys);
		List<CompilationCommand> compilationCommands = compileCommandIndex.getCommands(changedKeys);

		PairList<String, TokenElementInfo> values = new PairList<>();
		List<String> hiddenKeys = new ArrayList<>();
		// The loop walks changedKeys, and elements.get(i) and compilationCommands.get(i) belong to
		// the same path.
		for (int i = 0; i < changedKeys.size(); ++i) {
			BasicTokenElementInfo element = elements.get(i);

			// Logging the processed element to find the cause in case of unexpected crashes
			LOGGER.debug(() -> "Starting to process " + element.getUniformPath());

			// Free memory
			elements.set(i, null);

			// Early exit:
			if (shouldSkipElement(element)) {
				// Hidden elements get no content entry; a hidden element that was indexed earlier
				// has its old entry removed after the loop.
				LOGGER.debug(() -> "Skipping " + element.getUniformPath());
				hiddenKeys.add(changedKeys.get(i));
				continue;
			}

			// The key is read from changedKeys rather than the element because the element slot
			// was just nulled to free memory.
			String uniformPath = changedKeys.get(i);

			// An empty result, from a parser stack overflow, leaves the element out of this batch.
			createTokenElementInfo(element, compilationCommands.get(i))
					.ifPresent(tokenElement -> values.add(uniformPath, tokenElement));

			LOGGER.debug(() -> "Finished processing " + element.getUniformPath());
		}

		if (!hiddenKeys.isEmpty()) {
			contentIndex.removeTokenElements(contentIndex.getContainedUniformPaths(hiddenKeys));
		}
		// All values are written in one call after the loop, so nothing is stored if an exception
		// aborts processing part way.
		contentIndex.setTokenElements(values);
		cppHelper.saveAtEndOfRun();
	}

	/**
	 * Determines which elements to update in the content index. These are the
	 * changed {@link BasicTokenElementInfo}s and the ones which depend on a
	 * changed {@link CompilationCommand}.
	 */
	private List<String> determineChangedKeys() throws StorageException {
		Set<String> changedKeys = new HashSet<>(basicTokenElementDelta.getAddedOrChangedKeysAsStrings());

		if (!compileCommandDelta.isEmpty()) {
			// A changed compile command only matters for paths that exist as basic token elements;
			// other keys of the command delta are dropped.
			changedKeys.addAll(basicTokenElementIndex.getContainedKeys(compileCommandDelta.getAllKeysAsStrings()));
		}

		return new ArrayList<>(changedKeys);
	}

	/**
	 * Do we have to skip the element?
	 * 
	 * @param element
	 *            {@link BasicTokenElementInfo} object to check.
	 * @return true, if the element is hidden and no {@link TokenElementInfo}
	 *         must be created, false otherwise.
	 */
	private static boolean shouldSkipElement(BasicTokenElementInfo element) {
		return element.getFirstDetailOfType(HiddenTokenElementDetail.class).isPresent();
	}

	/**
	 * Create the {@link TokenElementInfo} used to retrieve the content.
	 */
	private Optional<TokenElementInfo> createTokenElementInfo(BasicTokenElementInfo element,
			CompilationCommand compilationCommand) throws StorageException {

		List<Deletion> filterDeletions = element.getFilterDeletions();

		// Treating a project module as one deletion over the whole text leaves an empty filtered
		// text and thus no tokens, while the full text is still stored.
		if (isProjectModule(element)) {
			// For project modules, the whole file is considered to be
			// removed
			filterDeletions = Collections.singletonList(new Deletion(0, element.getText().length(), false));
		}

		StringOffsetTransformer transformer = new StringOffsetTransformer(filterDeletions);
		String filteredText = transformer.filterString(element.getText());
		List<IToken> tokens = ScannerUtils.getTokens(filteredText, element.getLanguage(), element.getUniformPath());

		// Details must be extended before preprocessing because the C preprocessor reads the
		// include path and initial macro details from this list.
		List<TokenElementDetailBase> elementDetails = preExtendElementDetails(element, compilationCommand);

		List<IToken> preprocessedTokens = preprocess(tokens, element, elementDetails);

		List<ShallowEntity> entities = null;
		if (ShallowParserFactory.supportsLanguage(element.getLanguage())) {
			try {
				entities = ShallowParserFactory.createParser(element.getLanguage()).parseTopLevel(preprocessedTokens);
			} catch (ShallowParserException e) {
				// With supportsLanguage checked first, a parser exception is treated as an
				// assertion failure, leaving entities null.
				CCSMAssert.fail("Can not happen, as we checked for language before!");
			} catch (StackOverflowError e) {
				LOGGER.error("Skipping element which had exception while parsing: " + element.getUniformPath(), e);
				// return an empty optional -> element will not be added to index
				return Optional.empty();
			}
		}

		// Entities stay null for languages without a shallow parser, and the IEC 61131 extension
		// must accept that.
		elementDetails = postExtendElementDetails(element, elementDetails, entities);

		return Optional.of(new TokenElementInfo(element.getUniformPath(), element.getLanguage(),
				element.getIsFileLanguageSetByUser(), element.getText(), filterDeletions, elementDetails,
				preprocessedTokens, entities));
	}

	/**
	 * Returns true, if there is a {@link ProjectModuleTokenElementDetail} as
	 * detail.
	 */
	private static boolean isProjectModule(BasicTokenElementInfo element) {
		return element.getFirstDetailOfType(ProjectModuleTokenElementDetail.class).isPresent();
	}

	/** Extends the basic element details before parsing. */
	private List<TokenElementDetailBase> preExtendElementDetails(BasicTokenElementInfo basicElement,
			CompilationCommand compilationCommand) throws StorageException {

		// Create a copy, so we can safely add details
		List<TokenElementDetailBase> elementDetails = new ArrayList<>(basicElement.getDetails());

		// Add information about include path and macro definitions in case of C projects.
		if (EnumSet.of(ELanguage.CPP, ELanguage.OBJECTIVE_C).contains(basicElement.getLanguage())) {

			// Called per C/Objective-C element but loads only once; the include lookup is built
			// from all basic token element keys.
			loadCPreprocessingInputs();

			IncludePathDetail includePathDetail = buildIncludePathDetail(basicElement, compilationCommand);
			// Any existing include path detail is replaced because buildIncludePathDetail already
			// copied it into the returned detail.
			elementDetails.removeIf(detail -> detail instanceof IncludePathDetail);
			elementDetails.add(includePathDetail);

			PrependDirectivesDetail definitionsDetail = buildPrependDirectivesDetail(basicElement, compilationCommand,
					globalMacroDefinitions);

			InitialMacroDefinitionsDetail initialMacroDefinitions = buildInitialMacroDefinitionsDetail(basicElement,
					definitionsDetail, includePathDetail.getResolvedIncludeSearchPaths(), includeLookup, nonExistingPaths,
					cachedTokens,
					basicTokenElementIndex);
			// Old macro and prepend details are removed before adding the new ones, so the
			// preprocess step finds exactly one of each with findAny.
			elementDetails.removeIf(
					detail -> detail instanceof InitialMacroDefinitionsDetail || detail instanceof PrependDirectivesDetail);
			elementDetails.add(initialMacroDefinitions);

			elementDetails.add(definitionsDetail);

			// The effective target triple keys the code scope inputs that the helper stores for the element.
			TargetTripleElementDetail targetTripleDetail = cppHelper.prepareElement(basicElement, compilationCommand);
			if (targetTripleDetail != null) {
				elementDetails.add(targetTripleDetail);
			}
		}

		return elementDetails;
	}

	/** Creates an {@link IncludePathDetail} detail */
	public static IncludePathDetail buildIncludePathDetail(BasicTokenElementInfo basicElement,
			CompilationCommand compilationCommand) {
		Optional<IncludePathDetail> includePathDetailOptional = basicElement.getFirstDetailOfType(IncludePathDetail.class);
		if (includePathDetailOptional.isPresent()) {
			// An existing detail is reused and extended in place rather than replaced, so its
			// paths come before those of the compilation command.
			LOGGER.warn("BasicTokenElement already contains IncludePathDetail. That is unexpected. " + basicElement.getUniformPath());
		}
		IncludePathDetail includePathDetail = includePathDetailOptional.orElseGet(IncludePathDetail::new);
		if (compilationCommand != null) {
			includePathDetail.addToPath(compilationCommand.getIncludePathDetail());
		}
		return includePathDetail;
	}

	/** Creates an {@link InitialMacroDefinitionsDetail} detail */
	@Nonnull
	public static InitialMacroDefinitionsDetail buildInitialMacroDefinitionsDetail(BasicTokenElementInfo basicElement,
			PrependDirectivesDetail definitionsDetail, List<String> includePath, FileIncludeLookup includeLookup,
			Set<String> nonExistingPaths, Map<String, IncludedTokens> cachedTokens,
			BasicTokenElementIndex basicTokenElementIndex) {

		// Only the prepend directives are run here, with an empty macro provider, so the resulting
		// defines are the macros in effect before the file's first token.
		IndexAwareCPreprocessor preprocessor = new IndexAwareCPreprocessor(
				new ParsedMacroProvider(),
				includePath,
				includeLookup,
				nonExistingPaths,
				cachedTokens,
				basicTokenElementIndex,
				true,
				true);

		preprocessor.preprocess(
				basicElement.getUniformPath(),
				definitionsDetail.getPrependDirectiveTokens());
		List<MacroDefinition> defaultMacros = preprocessor.getCurrentDefines().getAllDefines();
		return new InitialMacroDefinitionsDetail(defaultMacros);
	}

	/** Creates a {@link PrependDirectivesDetail} detail */
	@Nonnull
	public static PrependDirectivesDetail buildPrependDirectivesDetail(BasicTokenElementInfo basicElement,
			CompilationCommand compilationCommand, PrependDirectivesDetail globalMacroDefinitions) {
		// Order of prepend tokens is existing detail, then global macros, then command
		// definitions; later definitions can override earlier ones.
		Optional<PrependDirectivesDetail> definitionsDetailOptional = basicElement.getFirstDetailOfType(PrependDirectivesDetail.class);
		if (definitionsDetailOptional.isPresent()) {
			LOGGER.warn(
					"BasicTokenElement already contains PrependDirectivesDetail. That is unexpected. " + basicElement.getUniformPath());
		}
		PrependDirectivesDetail definitionsDetail = definitionsDetailOptional.orElseGet(PrependDirectivesDetail::new);
		// globalMacroDefinitions must not be null here; the instance caller ensures this through
		// loadCPreprocessingInputs.
		definitionsDetail.appendTokensToPrependDirectives(globalMacroDefinitions.getPrependDirectiveTokens());
		if (compilationCommand != null) {
			definitionsDetail.appendTokensToPrependDirectives(
					toDirectiveTokens(compilationCommand.getDefinitions(), basicElement.getUniformPath()));
		}
		return definitionsDetail;
	}

	/**
	 * Returns the tokens of the preprocessor directives that the define and undefine options of a compilation command
	 * stand for, e.g. {@code #define A 1} for {@code -DA} and {@code #undef B} for {@code /UB}. Other options are
	 * ignored.
	 */
	private static List<IToken> toDirectiveTokens(List<String> definitions, String uniformPath) {
		StringBuilder directives = new StringBuilder();
		for (String definition : definitions) {
			if (definition.length() < 3 || (definition.charAt(0) != '-' && definition.charAt(0) != '/')) {
				continue;
			}
			String argument = definition.substring(2);
			if (definition.charAt(1) == 'D') {
				directives.append("#define ").append(argument.contains("=") ? argument.replaceFirst("=", " ") : argument + " 1");
			} else if (definition.charAt(1) == 'U') {
				directives.append("#undef ").append(argument);
			} else {
				continue;
			}
			directives.append('\n');
		}
		return ScannerUtils.getTokens(directives.toString(), ELanguage.CPP, uniformPath);
	}

	/** Extends the basic element detail after parsing */
	private List<TokenElementDetailBase> postExtendElementDetails(BasicTokenElementInfo basicElement,
			List<TokenElementDetailBase> elementDetails, List<ShallowEntity> entities) {
		if (basicElement.getLanguage() == ELanguage.IEC61131) {
			return IEC61131ContentUtils.getAndExtendIecDetails(
					basicElement.getUniformPath(), elementDetails, entities, basicTokenElementIndex);
		}

		return elementDetails;
	}

	/** Applies preprocessing to tokens. */
	private List<IToken> preprocess(List<IToken> tokens, BasicTokenElementInfo element,
			List<TokenElementDetailBase> elementDetails) throws StorageException {

		IPreprocessor preprocessor;

		switch (element.getLanguage()) {
		case CPP:
		case OBJECTIVE_C:
			// get() assumes preExtendElementDetails ran first, which always adds both details for
			// CPP and OBJECTIVE_C.
			InitialMacroDefinitionsDetail initialMacros = (InitialMacroDefinitionsDetail) elementDetails.stream()
					.filter(x -> x instanceof InitialMacroDefinitionsDetail).findAny().get();
			IncludePathDetail includePathDetail = (IncludePathDetail) elementDetails.stream()
					.filter(x -> x instanceof IncludePathDetail).findAny().get();
			preprocessor = new IndexAwareCPreprocessor(
					initialMacros.definitions,
					includePathDetail.getResolvedIncludeSearchPaths(),
					includeLookup,
					nonExistingPaths,
					cachedTokens,
					basicTokenElementIndex,
					true,
					true);
			break;
		case ABAP:
			preprocessor = new AbapPreprocessor();
			break;
		case IEC61131:
			preprocessor = new Iec61131Preprocessor();
			break;
		default:
			// Languages without a preprocessor keep their scanner tokens unchanged.
			return tokens;
		}
		return applyPreprocessor(tokens, element, preprocessor);
	}

	/** Applies the given preprocessor to the given token sequence. */
	private List<IToken> applyPreprocessor(List<IToken> tokens, BasicTokenElementInfo element,
			IPreprocessor preprocessor) throws StorageException {
		List<IToken> preprocessedTokens;
		if (preprocessor instanceof IndexAwareCPreprocessor) {
			List<PreprocessorTokenReplacement> replacements = ((IndexAwareCPreprocessor) preprocessor)
					.computeTopLevelReplacements(element.getUniformPath(), tokens);
			preprocessedTokens = CPreprocessingUtils.applyReplacements(replacements, tokens);
			// Expansions are stored only when the token limit was not exceeded, because otherwise
			// the preprocessed list has been cleared and the replacements would not match it.
			boolean limitExceeded = PreprocessorUtils.clearIfTokenNumberLimitExceeded(preprocessedTokens,
					element.getUniformPath());
			if (!limitExceeded) {
				preprocessorExpansionsIndex.setValue(element.getUniformPath(), new ArrayList<>(replacements));
			}
		} else {
			preprocessedTokens = preprocessor.preprocess(element.getUniformPath(), tokens);
			PreprocessorUtils.clearIfTokenNumberLimitExceeded(preprocessedTokens, element.getUniformPath());
		}
		return preprocessedTokens;
	}

	/** Load inputs required for C Preprocessing from index. */
	private void loadCPreprocessingInputs() throws StorageException {
		// Both fields are set together, so either being null means nothing was loaded yet.
		if (this.includeLookup == null || this.globalMacroDefinitions == null) {
			this.includeLookup = new FileIncludeLookup(basicTokenElementIndex.getAllKeys());
			this.globalMacroDefinitions = metaIndex.getValue(PrependDirectivesDetail.class);
			// A missing meta index value falls back to an empty detail, so global macros add no
			// tokens.
			if (globalMacroDefinitions == null) {
				globalMacroDefinitions = new PrependDirectivesDetail();
			}
		}
	}
}
