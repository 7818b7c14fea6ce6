package com.melnevo.index.findings;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.PredicateWithException;
import org.solmerio.lib.commons.string.LineOffsetConverter;

import com.melnevo.core.findings.FindingsDeletionFilterUtils;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Base class of findings synchronizers that run a linter on the changed files (per code scope) and store the findings
 * of its report in their own partition of the findings index. Subclasses run the linter and parse its report; they may
 * add files to analyze (e.g. files depending on changed ones) and files that are only context for the analysis.
 */
public abstract class LintFindingsSynchronizerBase extends FindingsSynchronizingAnalyzingStepBase {

	/** The basic content (without tokens) of the files. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected BasicTokenElementIndex basicTokenElementIndex;

	/** Keeps the elements the linter supports: known files with a supported extension or language. */
	protected final PredicateWithException<BasicTokenElementInfo, StorageException> tokenElementFilter = this::isSupported;

	/** The partition of the findings index the findings are stored in. */
	private final String findingPartition;

	/** The supported file extensions (without dot), if the linter is selected by extension. */
	private final Set<String> supportedFileExtensions;

	/** The supported languages, if the linter is selected by language. */
	private final Set<ELanguage> supportedLanguages;

	/** Constructor for a linter of files with the given extensions (without dot). */
	protected LintFindingsSynchronizerBase(String findingPartition, Set<String> supportedFileExtensions) {
		this.findingPartition = findingPartition;
		this.supportedFileExtensions = supportedFileExtensions;
		this.supportedLanguages = Collections.emptySet();
	}

	/** Constructor for a linter of files in the given languages. */
	protected LintFindingsSynchronizerBase(String findingPartition, EnumSet<ELanguage> supportedLanguages) {
		this.findingPartition = findingPartition;
		this.supportedFileExtensions = Collections.emptySet();
		this.supportedLanguages = supportedLanguages;
	}

	@Override
	public void execute() throws Exception {
		findingsIndex.removeFindings(findingPartition, contentDelta.getDeletedKeysAsStrings());
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		if (changedPaths.isEmpty()) {
			return;
		}
		List<BasicTokenElementInfo> changedElements = CollectionUtils.filterWithException(
				basicTokenElementIndex.getValues(changedPaths), tokenElementFilter);
		Map<String, BasicTokenElementInfo> elementsToAnalyze = new LinkedHashMap<>();
		changedElements.forEach(element -> elementsToAnalyze.put(element.getUniformPath(), element));
		for (BasicTokenElementInfo element : getAdditionalRelevantElements(
				CollectionUtils.asUnmodifiable(changedElements))) {
			elementsToAnalyze.putIfAbsent(element.getUniformPath(), element);
		}

		ListMap<CodeScopeName, BasicTokenElementInfo> elementsByCodeScope = new ListMap<>();
		elementsToAnalyze.values().forEach(
				element -> elementsByCodeScope.add(CodeScopeDetail.getCodeScopeNameFromTokenElement(element), element));
		ListMap<String, IndexFinding> findings = new ListMap<>();
		for (CodeScopeName codeScopeName : elementsByCodeScope.getKeys()) {
			List<BasicTokenElementInfo> scopeElements = elementsByCodeScope.getCollection(codeScopeName);
			Set<BasicTokenElementInfo> lintInput = new LinkedHashSet<>(scopeElements);
			lintInput.addAll(getContextOnlyElements(CollectionUtils.asUnmodifiable(scopeElements), codeScopeName));
			Optional<String> report = executeLint(lintInput, codeScopeName);
			if (report.isPresent()) {
				ListMap<String, IndexFinding> reportFindings = parseReport(report.get());
				for (BasicTokenElementInfo element : scopeElements) {
					findings.addAll(element.getUniformPath(),
							reportFindings.getCollectionOrEmpty(element.getUniformPath()));
				}
			}
		}
		storeFindings(elementsToAnalyze.values(), changedPaths, findings);
	}

	/** Stores the findings of the analyzed elements; changed files without supported content lose their findings. */
	private void storeFindings(Collection<BasicTokenElementInfo> analyzedElements, List<String> changedPaths,
			ListMap<String, IndexFinding> findings) throws StorageException {
		PairList<String, ArrayList<IndexFinding>> values = new PairList<>();
		Set<String> analyzedPaths = new LinkedHashSet<>();
		for (BasicTokenElementInfo element : analyzedElements) {
			analyzedPaths.add(element.getUniformPath());
			List<IndexFinding> elementFindings = findings.getCollectionOrEmpty(element.getUniformPath());
			LineOffsetConverter converter = new LineOffsetConverter(element.getText());
			for (IndexFinding finding : elementFindings) {
				IndexFindingUtils.fillInMissingOffsets(finding, element.getText(), converter);
			}
			values.add(element.getUniformPath(), new ArrayList<>(FindingsDeletionFilterUtils
					.filterFindings(elementFindings, element.getFilterDeletions(), element.getText().length())));
		}
		for (String path : changedPaths) {
			if (!analyzedPaths.contains(path)) {
				values.add(path, new ArrayList<>());
			}
		}
		findingsIndex.setFindings(findingPartition, values, findingsSchemaIndex.getFindingsSchema());
	}

	/** Returns whether the element is supported by the linter. */
	private boolean isSupported(BasicTokenElementInfo element) {
		if (element == null) {
			return false;
		}
		if (!supportedLanguages.isEmpty()) {
			return supportedLanguages.contains(element.getLanguage());
		}
		String path = element.getUniformPath();
		int dot = path.lastIndexOf('.');
		return dot >= 0 && supportedFileExtensions.contains(path.substring(dot + 1).toLowerCase());
	}

	/**
	 * Returns further elements to analyze because of the changed ones (e.g. files depending on them). By default
	 * there are none.
	 */
	protected Collection<BasicTokenElementInfo> getAdditionalRelevantElements(
			UnmodifiableCollection<BasicTokenElementInfo> allChangedFiles) throws StorageException {
		return Collections.emptyList();
	}

	/**
	 * Returns elements the linter needs to see when analyzing the given ones, without their findings being stored.
	 * By default there are none.
	 */
	protected Collection<BasicTokenElementInfo> getContextOnlyElements(
			UnmodifiableCollection<BasicTokenElementInfo> elementsToAnalyze, CodeScopeName codeScopeName)
			throws StorageException {
		return Collections.emptyList();
	}

	/** Runs the linter on the given elements and returns its report, or nothing if it was not run. */
	protected abstract Optional<String> executeLint(Collection<BasicTokenElementInfo> tokenElements,
			CodeScopeName codeScopeName) throws SolmeRioException;

	/** Parses the report of the linter into findings by uniform path. */
	protected abstract ListMap<String, IndexFinding> parseReport(String report) throws SolmeRioException;

	/**
	 * Writes the elements into the directory, each at the relative path the mapper derives from its uniform path, and
	 * returns the relative paths.
	 */
	protected static <E extends Exception> List<String> createTemporaryFiles(CanonicalFile directory,
			Collection<BasicTokenElementInfo> elements, FunctionWithException<String, String, E> pathMapper)
			throws IOException, E {
		List<String> relativePaths = new ArrayList<>(elements.size());
		for (BasicTokenElementInfo element : elements) {
			String relativePath = pathMapper.apply(element.getUniformPath());
			CanonicalFile file = new CanonicalFile(directory, relativePath);
			Files.createDirectories(file.toPath().getParent());
			FileSystemUtils.writeFileUTF8(file, element.getText());
			relativePaths.add(relativePath);
		}
		return relativePaths;
	}
}
