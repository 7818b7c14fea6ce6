package com.melnevo.index.findings.abap;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.sap.SapNamespaceIndex;

import eu.galriro.check.abap.OpenSqlWriteStatement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.TypeTrackerFactory;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Analysis step that computes findings for check 'cqse-no-write-to-standard-table'.
 */
public class NoWriteToStandardTableAnalysisStep extends FindingsSynchronizingAnalyzingStepBase {

	/** ID of the finding partition to store findings for Partition */
	public static final String FINDING_PARTITION = "abap-standard-table-writes";

	/** Checker ID. */
	public static final String CHECK_ID = "cqse-no-write-to-standard-table";

	/**
	 * Category under which every finding of this check is stored.
	 */
	private static final String FINDING_CATEGORY = "Bad Practice";
	/**
	 * First placeholder takes the statement keyword as written, second the table name; both are
	 * markdown-escaped before formatting.
	 */
	private static final String FINDING_MESSAGE = "%s statement should not write to standard table '%s'";

	/**
	 * Compared against the shallow parser's statement subtype, so entries must stay lowercase.
	 */
	private static final Set<String> RELEVANT_STATEMENT_SUBTYPES = Set.of("insert", "modify", "update", "delete");
	/**
	 * Namespaces are matched with both slashes and in lowercase, e.g. "/bic/", so the form
	 * returned by getNamespace must match.
	 */
	private static final Set<String> CUSTOMER_CONTENT_NAMESPACES = Set.of("/0cust/", "/bic/");

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private SapNamespaceIndex sapNamespaceIndex;

	@Override
	public void execute() throws StorageException {
		// Only ABAP elements added or changed in this delta are analyzed; unchanged elements keep
		// their stored findings.
		CodeScopeAware<List<TokenElementInfo>> elementsByCodeScope = getAddedOrChangedTokenElementsByCodeScope(
				EnumSet.of(ELanguage.ABAP));

		CodeScopeAware<ListMap<String, IndexFinding>> findingsByCodeScope = CodeScopeAware.empty();

		// Load the SAP-owned namespaces only when there is at least one code scope to analyze.
		Set<String> sapOwnedNamespaces = null;
		// Skipping the index read when there is nothing to analyze leaves sapOwnedNamespaces null,
		// which is fine because the loop below then never runs.
		if (elementsByCodeScope.iterator().hasNext()) {
			sapOwnedNamespaces = sapNamespaceIndex.getAllSapOwnedNamespaces();
		}

		for (Map.Entry<CodeScopeName, List<TokenElementInfo>> codeScope : elementsByCodeScope) {
			ListMap<String, IndexFinding> findings = new ListMap<>();
			for (TokenElementInfo element : codeScope.getValue()) {
				// Findings are keyed by uniform path, so an element with no findings still gets a
				// key-free entry and its old findings are cleared by synchronization.
				findings.addAll(element.getUniformPath(), findingsForElement(element, sapOwnedNamespaces));
			}
			findingsByCodeScope.setValue(codeScope.getKey(), findings);
		}

		// Replaces the findings of the partition for exactly the elements in this delta.
		synchronizeFindingsForTokenElementIndexDelta(findingsByCodeScope, FINDING_PARTITION);
	}

	@VisibleForTesting
	static List<IndexFinding> findingsForElement(TokenElementInfo element, Set<String> sapOwnedNamespaces) {
		// Null means the element could not be parsed; it then yields no findings rather than
		// failing the whole step.
		List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
		if (entities == null) {
			return List.of();
		}

		// One type resolution per element lets OpenSqlWriteStatement tell database tables from
		// internal tables declared in the same element.
		ITypeResolution typeResolution = TypeTrackerFactory.createTypeTracker(ELanguage.ABAP)
				.createTypeResolution(entities);
		LineOffsetConverter offsetConverter = new LineOffsetConverter(element.getText());

		List<IndexFinding> findings = new ArrayList<>();
		for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.STATEMENT)) {
			// Cheapest filter first, so parsing a write statement only happens for insert, modify,
			// update and delete.
			if (!RELEVANT_STATEMENT_SUBTYPES.contains(statement.getSubtype())) {
				continue;
			}

			if (AbapCheckUtils.isIgnoredForDatabaseChecks(statement, entities, element.getUniformPath())) {
				continue;
			}

			// A statement without own start tokens cannot be parsed as a write, and
			// isDeleteOnLocalVariable below relies on the list being non-empty.
			List<IToken> tokens = statement.ownStartTokens();
			if (tokens == null || tokens.isEmpty()) {
				continue;
			}

			OpenSqlWriteStatement writeStatement = OpenSqlWriteStatement.create(statement, tokens, typeResolution);
			// Null means the tokens do not form a recognizable Open SQL write, so nothing is
			// reported.
			if (writeStatement == null) {
				continue;
			}

			if (!targetsSapStandardTable(writeStatement, sapOwnedNamespaces)) {
				continue;
			}

			// Runs after the table check, so a DELETE without FROM is only dropped once its target
			// already looked like a standard table.
			if (isDeleteOnLocalVariable(tokens)) {
				continue;
			}

			// Walks all ancestors, not just the direct parent, so deeply nested writes inside an
			// enhancement are also skipped.
			if (isInsideEnhancementStatement(statement)) {
				continue;
			}

			findings.add(buildFinding(writeStatement, element.getUniformPath(), offsetConverter));
		}

		return findings;
	}

	private static IndexFinding buildFinding(OpenSqlWriteStatement writeStatement, String uniformPath,
			LineOffsetConverter offsetConverter) {
		IToken startToken = writeStatement.getStatementStartToken();
		String message = String.format(FINDING_MESSAGE,
				MarkupUtils.escapeMarkdownRelevantSymbols(startToken.getText()),
				MarkupUtils.escapeMarkdownRelevantSymbols(writeStatement.getTableName()));
		// Region covers only the statement keyword token, not the whole statement.
		TextRegionLocation location = new TextRegionLocation(uniformPath, startToken.getOffset(), startToken.getEndOffset(),
				offsetConverter.getLine(startToken.getOffset()), offsetConverter.getLine(startToken.getEndOffset()));
		return new IndexFinding(CHECK_ID, FINDING_CATEGORY, message, location);
	}

	/**
	 * Determines whether the write targets an SAP-owned standard table (vs an internal table, a customer table or a
	 * customer-content table).
	 */
	private static boolean targetsSapStandardTable(OpenSqlWriteStatement writeStatement, Set<String> sapOwnedNamespaces) {
		// Writes to internal tables are excluded.
		if (writeStatement.targetsInternalTable()) {
			return false;
		}

		// Normalized before prefix checks, so the "y" and "z" and "/" comparisons assume lowercase
		// output.
		String normalizedName = LanguageFeatureParser.ABAP.normalizeVariable(writeStatement.getTableName());
		// Customer tables start with Y or Z.
		if (StringUtils.startsWithOneOf(normalizedName, "y", "z")) {
			return false;
		}

		Optional<String> namespace = writeStatement.getNamespace();
		if (namespace.isPresent()) {
			// With a namespace, the name prefix rules below no longer apply; only the namespace
			// decides.
			return isSapNamespace(namespace.get(), sapOwnedNamespaces);
		}

		// Without a namespace, the table counts as SAP standard unless it starts with a slash or is 'extract' or 'total'.
		return !(normalizedName.startsWith("/") || normalizedName.equals("extract")
				|| normalizedName.equals("total"));
	}

	/**
	 * Namespace-level membership check. {@code /0cust/} and {@code /bic/} always mean customer content, regardless of what's in the index.
	 * Anything else counts as SAP if it looks SAP-reserved structurally or is confirmed
	 * against the index of all SAP namespaces.
	 */
	private static boolean isSapNamespace(String namespace, Set<String> sapOwnedNamespaces) {
		// Checked before the structural rule, so these two win even if the index lists them as
		// SAP-owned.
		if (CUSTOMER_CONTENT_NAMESPACES.contains(namespace)) {
			return false;
		}
		// sapOwnedNamespaces must be non-null here; it is only loaded in execute when at least one
		// scope exists.
		return isStructurallySapReserved(namespace) || sapOwnedNamespaces.contains(namespace);
	}

	/**
	 * Namespaces that start with {@code /sap} or have a digit directly after the leading slash are reserved for SAP.
	 */
	private static boolean isStructurallySapReserved(String namespace) {
		// E.g. "/1bcdwb/" counts as SAP because of the digit at index 1; length must exceed 1
		// before charAt(1).
		return namespace.startsWith("/sap")
				|| (namespace.length() > 1 && Character.isDigit(namespace.charAt(1)));
	}

	/**
	 * A {@code DELETE} statement without a {@code FROM} clause is treated as a delete on a local variable (e.g. an
	 * internal table) rather than a database write.
	 */
	private static boolean isDeleteOnLocalVariable(List<IToken> tokens) {
		// Requires a non-empty token list; getFirst throws on empty input.
		return tokens.getFirst().getType() == ETokenType.DELETE
				&& tokens.stream().noneMatch(token -> token.getType() == ETokenType.FROM);
	}

	/**
	 * Write statements nested inside an {@code enhancement} statement are excluded from the finding.
	 */
	private static boolean isInsideEnhancementStatement(ShallowEntity statement) {
		// Assumes every STATEMENT ancestor has a non-null subtype.
		return ShallowEntityTraversalUtils
				.findParentEntity(statement,
						parentEntity -> parentEntity.getType() == EShallowEntityType.STATEMENT
								&& parentEntity.getSubtype().equals("enhancement"))
				.isPresent();
	}
}
