/*
 * Looks up a stored code element by uniform path and turns it into a display-ready formatted
 * element, optionally pretty printed and enriched with code links and issue references.
 * getFormattedTokenElementInfo calls retrieveElement, then takes one of two routes. Simulink data
 * dictionaries are rebuilt from their line-based text. Every other element is optionally pretty
 * printed and passed to retrieveNonPrettyElementInfo. That method calls createFormattedElementInfo
 * to run the link providers, then keeps only the issue references whose ids exist in the issue or
 * spec item indexes. Pretty printing always goes through prettyPrint, so remapped deletions and
 * the adjuster from getPrettyPrintingAdjuster refer to the same formatted text. The only shared
 * state is the static list of link provider factories; each call builds fresh providers from it.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.resource.code_links.ICodeLinkProvider;
import com.melnevo.index.issue_reference.IssueReferenceIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.simulink.tracing.SimulinkCodeTraceLinkProvider;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.prettyprint.PrettyPrinter;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.index.issue_reference.EIssueReferenceType;
import com.melnevo.index.resource.issue_reference.IssueReference;
import org.solmerio.engine.index.resource.EExtendedResourceType;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex;
import com.melnevo.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import com.melnevo.index.resource.code_links.IncludeDirectiveLinkProvider;
import com.melnevo.index.resource.code_links.MethodDeclarationLinkProvider;
import com.melnevo.index.resource.code_links.TypeDependencyLinkProvider;
import com.melnevo.index.resource.code_links.VariableDefinitionLinkProvider;
import com.melnevo.index.resource.retrieval_strategy.WorkItemHistoryAccessOptionExpander;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;

/**
 * Utility functions for TokenElements
 */
public class TokenElementServiceUtils {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Factories for the link providers applied to formatted elements. */
	private static final List<IFactory<ICodeLinkProvider, NeverThrownRuntimeException>> CODE_LINK_PROVIDER_FACTORIES = new ArrayList<>(
			Arrays.asList(MethodDeclarationLinkProvider::new, VariableDefinitionLinkProvider::new,
					TypeDependencyLinkProvider::new, SimulinkCodeTraceLinkProvider::new,
					IncludeDirectiveLinkProvider::new));

	/**
	 * Given a {@link UniformPath}, retrieve the corresponding
	 * {@link TokenElementInfo} or {@code null} if it was not found.
	 */
	public static TokenElementInfo retrieveElement(UniformPath uniformPath, ProjectStorageSystem storageSystem,
			HistoryAccessOption accessOption) throws StorageException {

		// Architecture paths carry a prefix, so the prefix is removed first and both the index and
		// the element lookup below use the plain path.
		if (uniformPath.isArchitecturePath()) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}
		TokenElementIndex contentIndex = ResourceServiceUtils.openContentIndex(uniformPath.toString(), accessOption,
				storageSystem);
		TokenElementInfo element = contentIndex.getTokenElement(uniformPath);

		// A missing element is logged and reported as null instead of an exception, so every
		// caller has to handle null; getPrettyPrintingAdjuster treats the same case as a not-found
		// error instead.
		if (element == null) {
			LOGGER.warn("Content not found for " + uniformPath + " (" + accessOption + ")");
			return null;
		}

		return element;
	}

	/**
	 * Retrieves the formatted element info for the given {@link UniformPath}.
	 * Depending on {@code pretty}, the {@link PrettyPrinter} is executed on the
	 * retrieved element.
	 */
	public static @Nullable FormattedTokenElementInfo getFormattedTokenElementInfo(
			ProjectStorageSystem projectStorageSystem, HistoryAccessOption accessOption, UniformPath uniformPath,
			boolean pretty) throws StorageException {

		TokenElementInfo tokenElementInfo = retrieveElement(uniformPath, projectStorageSystem, accessOption);
		if (tokenElementInfo == null) {
			return null;
		}

		// The resource types are read once here and passed to whichever branch builds the result.
		EnumSet<EExtendedResourceType> extendedResourceTypes = projectStorageSystem
				.openProjectIndex(ExtendedResourceTypeIndex.class, accessOption)
				.getResourceTypes(uniformPath.toString());

		// This branch is taken only when the language is Simulink and the path is also typed as a
		// data dictionary; a Simulink file without that type takes the normal route.
		if (tokenElementInfo.getLanguage() == ELanguage.SIMULINK
				&& projectStorageSystem.openProjectIndex(ExtendedResourceTypeIndex.class, accessOption)
						.getResourceTypes(uniformPath.toString())
						.contains(EExtendedResourceType.SIMULINK_DATA_DICTIONARY)) {
			// This result skips pretty printing, link providers and issue references, whatever the
			// value of pretty.
			return buildFormattedElementForSimulinkDataDictionary(tokenElementInfo, projectStorageSystem, accessOption,
					extendedResourceTypes);
		}

		if (pretty) {
			// The element is replaced by one built from the formatted text, with its filter
			// deletions moved onto the new offsets, so everything later works on pretty-printed
			// positions.
			tokenElementInfo = getPrettyPrintingTokenElementInfo(tokenElementInfo);
		}

		tokenElementInfo.getTokens();
		// Despite the method name, this receives the pretty-printed element when pretty is true.
		return retrieveNonPrettyElementInfo(tokenElementInfo, projectStorageSystem, accessOption, extendedResourceTypes);
	}

	/** Returns formatted {@link TokenElementInfo}. */
	private static TokenElementInfo getPrettyPrintingTokenElementInfo(TokenElementInfo tokenElementInfo) {
		try {
			String prettyCode = prettyPrint(tokenElementInfo);
			// The user-set language flag and the details are copied from the original element;
			// only the text and the deletions change.
			return TokenElementInfo.createWithLocalPreprocessing(tokenElementInfo.getUniformPath(),
					tokenElementInfo.getLanguage(), tokenElementInfo.getIsFileLanguageSetByUser(), prettyCode,
					adjustDeletions(tokenElementInfo.getFilterDeletions(), tokenElementInfo.getText(), prettyCode),
					tokenElementInfo.getDetails());
		} catch (ShallowParserException e) {
			// A parser failure is turned into an HTTP 500 response and is not reported as a
			// missing element.
			throw new InternalServerErrorException("Formatting failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Builds the formatted element for a Simulink data dictionary from its
	 * line-based representation.
	 */
	private static FormattedTokenElementInfo buildFormattedElementForSimulinkDataDictionary(
			TokenElementInfo tokenElementInfo, ProjectStorageSystem projectStorageSystem,
			HistoryAccessOption accessOption, EnumSet<EExtendedResourceType> extendedResourceTypes)
			throws StorageException {
		SimulinkDataDictionary dataDictionary = projectStorageSystem
				.openProjectIndex(SimulinkDataDictionaryIndex.class, accessOption)
				.getDataDictionaryByUniformPath(tokenElementInfo.getUniformPath());
		// The displayed text is the dictionary's line-based rendering, not the stored element
		// text.
		String text = dataDictionary.buildLineBasedRepresentation();
		// The text is scanned as LINE language, so tokens are plain lines no matter what the
		// source language was.
		List<IToken> tokens = ScannerUtils.getTokens(text, ELanguage.LINE, tokenElementInfo.getUniformPath());
		// The language flag is passed as false, and the details and uniform path come from the
		// original element.
		TokenElementInfo elementWithTokens = new TokenElementInfo(tokenElementInfo.getUniformPath(), ELanguage.LINE,
				false, text, Collections.emptyList(), tokenElementInfo.getDetails(), tokens, Collections.emptyList());
		return new FormattedTokenElementInfo(elementWithTokens, extendedResourceTypes);
	}

	/**
	 * Non-pretty printing retrieval of {@link FormattedTokenElementInfo}
	 * including {@link IssueReference}.
	 *
	 * @param tokenElementInfo
	 *            {@link TokenElementInfo} to format.
	 * @param extendedResourceTypes
	 *            {@link EExtendedResourceType}s for the element.
	 * @param projectStorageSystem
	 *            Database connection store.
	 * @param accessOption
	 *            The date of the revision and the project index.
	 * @throws StorageException
	 *             If an exception occurs while accessing the index.
	 */
	private static FormattedTokenElementInfo retrieveNonPrettyElementInfo(TokenElementInfo tokenElementInfo,
			ProjectStorageSystem projectStorageSystem, HistoryAccessOption accessOption,
			EnumSet<EExtendedResourceType> extendedResourceTypes) throws StorageException {
		FormattedTokenElementInfo elementInfo = createFormattedElementInfo(tokenElementInfo, accessOption,
				projectStorageSystem, extendedResourceTypes);

		// The index is opened with the caller's access option, so the references match the same
		// revision as the element.
		IssueReferenceIndex index = projectStorageSystem.openProjectIndex(IssueReferenceIndex.class, accessOption);
		List<IssueReference> issueRefs = index.getIssueReferences(tokenElementInfo.getUniformPath());

		// A null list means there are no references, so the element is returned with its code
		// links only.
		if (issueRefs == null) {
			return elementInfo;
		}

		Map<MelnevoIssueId, List<IssueReference>> issueReferencesById = getIssueReferencesById(issueRefs);
		List<IssueReference> matchedIssueReferences = new ArrayList<>();

		// Only ids that the index checks confirm are kept. For example, if references point at ids
		// A and B but only A resolves, every reference with id A is highlighted and B's references
		// are dropped.
		for (MelnevoIssueId matchedIssueReferenceId : getIssueReferenceIds(projectStorageSystem, issueRefs,
				accessOption)) {
			matchedIssueReferences.addAll(issueReferencesById.get(matchedIssueReferenceId));
		}

		elementInfo.addIssueReferencesIntoFormattedTokens(matchedIssueReferences);

		return elementInfo;
	}

	/**
	 * Groups references by id and keeps input order within each list, so one id that appears on
	 * several lines maps to all of those references.
	 */
	private static Map<MelnevoIssueId, List<IssueReference>> getIssueReferencesById(
			List<IssueReference> issueReferences) {
		Map<MelnevoIssueId, List<IssueReference>> issueReferencesById = new HashMap<>();

		for (IssueReference issueReference : issueReferences) {
			MelnevoIssueId issueReferenceId = issueReference.getId();
			List<IssueReference> existingIssueReference = issueReferencesById.computeIfAbsent(issueReferenceId,
					id -> new ArrayList<>());
			existingIssueReference.add(issueReference);
			issueReferencesById.put(issueReferenceId, existingIssueReference);
		}

		return issueReferencesById;
	}

	/**
	 * Calculates all issue ids including work items. This allows to have all ids
	 * in memory for highlighting {@link IssueReference} in the code view.
	 */
	private static List<MelnevoIssueId> getIssueReferenceIds(ProjectStorageSystem projectStorageSystem,
			List<IssueReference> issueReferences, HistoryAccessOption accessOption) throws StorageException {

		// Issue-type references go to the issue index. Spec-item references are grouped by
		// connector. References of any other type end up in neither group and are never matched.
		List<MelnevoIssueId> issueReferenceIds = issueReferences.stream()
				.filter(issueReference -> issueReference.getType() == EIssueReferenceType.ISSUE)
				.map(IssueReference::getId).collect(Collectors.toList());
		Map<String, List<MelnevoIssueId>> requirementReferenceIdsByConnector = issueReferences.stream()
				.filter(issueReference -> issueReference.getType() == EIssueReferenceType.SPEC_ITEM)
				.map(IssueReference::getId).collect(Collectors.groupingBy(MelnevoIssueId::getConnectorId));

		// The issue index is opened with a null access option, not the caller's option used for
		// the other indexes.
		IssueIndex issueIndex = projectStorageSystem.openProjectIndex(IssueIndex.class, null);
		// Null entries returned for unknown ids are dropped, so only ids with an existing issue
		// remain.
		List<MelnevoIssueId> allIssuesId = issueIndex.getIssues(issueReferenceIds).stream().filter(Objects::nonNull)
				.map(MelnevoIssue::getId).collect(Collectors.toList());

		WorkItemHistoryAccessOptionExpander historyAccessOptionExpander = new WorkItemHistoryAccessOptionExpander(
				projectStorageSystem);
		for (String connectorId : requirementReferenceIdsByConnector.keySet()) {
			// Each connector gets its own history access option derived from the caller's, because
			// spec items are read per connector.
			HistoryAccessOption specItemHistoryAccessOption = historyAccessOptionExpander
					.resolveHistoryAccessOptionForConnector(accessOption, connectorId);
			SpecItemIndex specItemIndex = projectStorageSystem.openProjectIndex(SpecItemIndex.class,
					specItemHistoryAccessOption);
			// getContainedKeys adds only the requested keys present in that connector's spec item
			// index.
			allIssuesId.addAll(specItemIndex.getContainedKeys(requirementReferenceIdsByConnector.get(connectorId)));
		}

		return allIssuesId;
	}

	/**
	 * Creates a new {@link FormattedTokenElementInfo} based on the given
	 * {@link TokenElementInfo}.
	 */
	public static FormattedTokenElementInfo createFormattedElementInfo(TokenElementInfo elementInfo,
			HistoryAccessOption accessOption, ProjectStorageSystem projectStorage,
			Set<EExtendedResourceType> extendedResourceTypes) {

		FormattedTokenElementInfo info = new FormattedTokenElementInfo(elementInfo, extendedResourceTypes);
		// Languages without a shallow parser get the formatted element with no links at all.
		if (!ShallowParserFactory.supportsLanguage(elementInfo.getLanguage())) {
			return info;
		}

		// Providers are created fresh for each call and run in list order on the same formatted
		// element.
		for (IFactory<ICodeLinkProvider, NeverThrownRuntimeException> factory : CODE_LINK_PROVIDER_FACTORIES) {
			try {
				factory.create().registerLinks(info, projectStorage, accessOption);
			} catch (Exception e) {
				// A failing provider is logged and skipped while the remaining providers still
				// run, so the result can carry only some of its links.
				LOGGER.error("Exception while computing links for file " + elementInfo.getUniformPath(), e);
			}
		}

		return info;
	}

	/**
	 * Adjust given deletions to the given code based on the prettyCode.
	 */
	private static List<Deletion> adjustDeletions(List<Deletion> filterDeletions, String originalCode,
			String prettyCode) {
		if (filterDeletions.isEmpty()) {
			// The empty input list itself is returned, not a copy.
			return filterDeletions;
		}
		LocationAdjuster locationAdjuster = new LocationAdjuster(originalCode, prettyCode);
		List<Deletion> adjustedDeletions = new ArrayList<>();

		for (Deletion deletion : filterDeletions) {
			// Deletion end offsets are exclusive, while the adjuster takes an inclusive end, hence
			// the minus one. For example, a deletion [10,15) is adjusted as 10..14; if that maps
			// to 12..16, the new deletion is [12,17).
			Region adjustedRegion = locationAdjuster.getAdjustedRegion(deletion.getStartOffset(),
					deletion.getEndOffset() - 1);
			// Deletions that cannot be mapped, or that map to an empty region, are dropped, so the
			// result can hold fewer entries than the input.
			if (adjustedRegion != null && !adjustedRegion.isEmpty()) {
				adjustedDeletions
						.add(new Deletion(adjustedRegion.getStart(), adjustedRegion.getEnd() + 1, deletion.isGap()));
			}
		}

		return adjustedDeletions;
	}

	/**
	 * Returns a location adjuster that will adjust the locations of the code as
	 * displayed by the html view (which uses pretty printing) to the locations
	 * of the code as provided by the view entity API.
	 */
	public static LocationAdjuster getPrettyPrintingAdjuster(UniformPath uniformPath, HistoryAccessOption accessOption,
			ProjectStorageSystem storageSystem) throws StorageException {

		// The index is opened before the prefix is stripped, which is fine because opening depends
		// only on the access option.
		TokenElementIndex index = IndexUtils.openTokenElementIndex(storageSystem, accessOption);

		if (uniformPath.isArchitecturePath()) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}

		TokenElementInfo element = index.getTokenElement(uniformPath);
		// Here a missing element becomes an HTTP 404, so API callers see not-found instead of a
		// null.
		if (element == null) {
			throw new NotFoundException("Element " + uniformPath + " has no code or is a directory!");
		}

		String prettyCode;
		try {
			// Formatting here must match what the html view does, so that the adjuster maps
			// between the same two texts.
			prettyCode = prettyPrint(element);
		} catch (ShallowParserException e) {
			throw new InternalServerErrorException("Could not run pretty printer: " + e.getMessage(), e);
		}
		// The original text is passed first and the pretty text second, the same order
		// adjustDeletions uses.
		return new LocationAdjuster(element.getText(), prettyCode);
	}

	/**
	 * Pretty prints the element's code as the html view shows it, with line breaks unified to "\n" so that adjusted
	 * deletions, tokens and location adjusters all refer to one line break form.
	 */
	private static String prettyPrint(TokenElementInfo element) throws ShallowParserException {
		// The formatting depends on the element's language and path, so the same text can format
		// differently under another language.
		String prettyCode = PrettyPrinter.format(element.getText(), element.getLanguage(), element.getUniformPath());
		return StringUtils.replaceLineBreaks(prettyCode, "\n");
	}
}
