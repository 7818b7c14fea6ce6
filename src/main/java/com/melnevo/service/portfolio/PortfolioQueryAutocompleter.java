package com.melnevo.service.portfolio;

import com.melnevo.index.portfolio.EQualityGoal;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.QueryAutocompleterBase;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.QueryFieldReference;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.tree.MapAccessorOperand;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * {@link QueryAutocompleterBase} for the portfolio's entry queries: field-name suggestions are the
 * {@link PortfolioEntryDescriber}'s known columns (plus the {@code projectProperty()} function), and value suggestions
 * come from the visible projects and configurations. All value data is loaded through the supplied {@link
 * VisibleSuggestions} suppliers, so whoever calls {@link #getSuggestions} re-establishes it for that request and the
 * autocompleter carries no state across requests.
 */
public class PortfolioQueryAutocompleter extends QueryAutocompleterBase {

	/**
	 * Used only to log suggestion sources that failed to load; such failures never reach the
	 * caller.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Computed once, because the quality goals are static and independent of the user.
	 */
	private static final List<String> QUALITY_GOAL_NAMES =
			CollectionUtils.map(EQualityGoal.values(), EQualityGoal::getReadableName);

	/**
	 * Visibility-filtered suggestion sources. Suppliers defer each (potentially expensive) load: a query only
	 * resolves the sources its field actually needs, so a {@code projectId} autocompletion never resolves
	 * per-project entry rows. A {@link StorageException} while loading a source degrades the affected
	 * suggestions to none rather than failing the request.
	 */
	public record VisibleSuggestions(
			SupplierWithException<List<ProjectInfo>, StorageException> visibleProjects,
			SupplierWithException<List<PortfolioEntryQueryRow>, StorageException> visibleRows,
			SupplierWithException<List<String>, StorageException> thresholdProfileNames) {
	}

	private final VisibleSuggestions suggestions;

	/** Creates an autocompleter suggesting from the given sources, at most {@code maxSuggestions} per query. */
	public PortfolioQueryAutocompleter(VisibleSuggestions suggestions, int maxSuggestions) {
		// The known columns become the field-name suggestions; maxSuggestions caps the size of
		// each result.
		super(maxSuggestions, new PortfolioEntryDescriber().getKnownColumns());
		this.suggestions = suggestions;
	}

	@Override
	protected List<String> getFunctionArgumentsStartingWith(EQueryTokenType functionKeyword, int argumentIndex,
															String prefix) {
		// Only the LITERAL token type gets property-key suggestions; every other function keyword
		// gets none.
		if (functionKeyword != EQueryTokenType.LITERAL) {
			return Collections.emptyList();
		}
		List<String> keys = loadSuggestions("projectProperty",
				() -> distinctFlatValues(suggestions.visibleRows().get(), row -> row.projectProperties().keySet()));
		return filterValuesByPrefix(keys, prefix);
	}

	@Override
	protected List<String> getValuesStartingWith(QueryFieldReference reference, String prefix) {
		// Returns null for fields the describer does not know, and those get no value suggestions.
		String canonicalName = resolveAttributeName(reference.attributeName());
		if (canonicalName == null) {
			return Collections.emptyList();
		}
		return filterValuesByPrefix(valuesForField(canonicalName, reference.arguments()), prefix);
	}

	private List<String> valuesForField(String field, List<String> accessorArguments) {
		// Loading is lazy per field, so for example a projectId query never resolves per-project
		// entry rows.
		return loadSuggestions(field, () -> switch (field) {
			case "qualityGoal" -> QUALITY_GOAL_NAMES;
			case "thresholdProfile" -> suggestions.thresholdProfileNames().get();
			case "projectId" ->
					distinctProjectValues(project -> project.getPrimaryPublicId().toString());
			case "projectName" -> distinctProjectValues(ProjectInfo::getName);
			case "entryName" ->
					distinctRowValues(PortfolioEntryQueryRow::entryName);
			case "organizationPath" -> organizationPaths();
			case "projectProperty" -> projectPropertyValues(accessorArguments);
			default -> Collections.emptyList();
		});
	}

	/**
	 * {@code projectProperty} expressions address one key: suggest that key's own values (normally a small
	 * enumeration), falling back to all property values while the key is being typed.
	 */
	private List<String> projectPropertyValues(List<String> accessorArguments) throws StorageException {
		List<PortfolioEntryQueryRow> rows = suggestions.visibleRows().get();
		// When a key is already selected, only that key's values are offered; otherwise every
		// property value is offered.
		List<String> selectedValues = valuesOfSelectedProperties(rows, accessorArguments);
		if (!selectedValues.isEmpty()) {
			return selectedValues;
		}
		return distinctFlatValues(rows, row -> row.projectProperties().values());
	}

	/**
	 * The values of the property keys selected by the accessor arguments; empty if the arguments don't form a
	 * valid key pattern.
	 */
	private static List<String> valuesOfSelectedProperties(List<PortfolioEntryQueryRow> rows,
														   List<String> accessorArguments) {
		Pattern keyPattern;
		try {
			// An incomplete key still being typed can fail to compile; that case is treated as no
			// selection, not as an error.
			keyPattern = MapAccessorOperand.buildKeyPattern(accessorArguments);
		} catch (QueryCompilationException e) {
			return Collections.emptyList();
		}
		return distinctFlatValues(rows, row -> MapAccessorOperand.lookUpValues(row.projectProperties(), keyPattern));
	}

	private List<String> organizationPaths() throws StorageException {
		// Empty organization paths are dropped so that no blank suggestion appears.
		return CollectionUtils.filter(distinctRowValues(PortfolioEntryQueryRow::organizationPath),
				path -> !path.isEmpty());
	}

	private List<String> distinctProjectValues(Function<ProjectInfo, String> mapper) throws StorageException {
		return CollectionUtils.mapDistinct(suggestions.visibleProjects().get(), mapper);
	}

	private List<String> distinctRowValues(Function<PortfolioEntryQueryRow, String> mapper)
			throws StorageException {
		return CollectionUtils.mapDistinct(suggestions.visibleRows().get(), mapper);
	}

	private static List<String> distinctFlatValues(List<PortfolioEntryQueryRow> rows,
												   Function<PortfolioEntryQueryRow, Collection<String>> mapper) {
		return rows.stream()
				.map(mapper)
				.flatMap(Collection::stream)
				.distinct()
				.toList();
	}

	private static List<String> loadSuggestions(String field,
												SupplierWithException<List<String>, StorageException> supplier) {
		try {
			// A StorageException yields an empty list for that field only, so the request still
			// succeeds.
			return supplier.get();
		} catch (StorageException e) {
			// Autocompletion must degrade gracefully — a missing suggestion source is not a request error.
			LOGGER.error("Failed to load portfolio query autocompletion suggestions for '{}'", field, e);
			return Collections.emptyList();
		}
	}
}
