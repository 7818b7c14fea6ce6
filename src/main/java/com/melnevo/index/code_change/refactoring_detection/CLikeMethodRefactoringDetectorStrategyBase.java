package com.melnevo.index.code_change.refactoring_detection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.ISolmeRioLogger;

import com.melnevo.index.code_change.MethodMatchRegion;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypeInfoExtractorFactory;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;
import eu.galriro.check.framework.util.LanguageFeatureParser;

/**
 * Detects whether a method of a C-like language changed only by refactorings compared to its match in the old
 * version of the file, i.e. whether the versions are semantically equivalent. The methods are compared statement by
 * statement, their heads first; two statements are equal if their code tokens are equal up to consistent renames of
 * the names the methods declare (see {@link RenameDetector}), or if one of the language-specific {@link #detectors}
 * recognizes the difference as a refactoring.
 */
public abstract class CLikeMethodRefactoringDetectorStrategyBase {

	/** The language of the methods. */
	protected final ELanguage language;

	/** Detects consistent renames within a method. */
	protected final RenameDetector renameDetector;

	/** The logger for detected refactorings. */
	protected final ISolmeRioLogger logger;

	/**
	 * The detectors of refactorings within a statement; each tests the code tokens of an old and a new statement.
	 */
	protected final List<BiPredicate<List<IToken>, List<IToken>>> detectors = new ArrayList<>();

	/** The call patterns of moved methods. */
	protected final MethodCallPatternMapping methodCallPatternMapping = new MethodCallPatternMapping();

	/** Constructor. */
	protected CLikeMethodRefactoringDetectorStrategyBase(ELanguage language, RenameDetector renameDetector,
			ISolmeRioLogger logger) {
		this.language = language;
		this.renameDetector = renameDetector;
		this.logger = logger;
	}

	/** Registers the matches of the given (new) method regions, e.g. to recognize calls of moved methods. */
	public abstract void addAllMatchedMethods(List<MethodMatchRegion> methodMatchRegions);

	/** Returns whether the new method is semantically equivalent to the old one (changed only by refactorings). */
	public boolean isRefactoring(MethodMatchRegion oldRegion, MethodMatchRegion newRegion) {
		ShallowEntity oldEntity = oldRegion.getContent().getEntity();
		ShallowEntity newEntity = newRegion.getContent().getEntity();
		List<List<IToken>> oldStatements = collectStatements(oldEntity);
		List<List<IToken>> newStatements = collectStatements(newEntity);
		if (oldStatements.size() != newStatements.size()) {
			return false;
		}
		renameDetector.reset(getDeclaredNames(oldEntity), getDeclaredNames(newEntity));
		for (int i = 0; i < oldStatements.size(); i++) {
			if (!areStatementsEqual(oldEntity, oldStatements.get(i), newEntity, newStatements.get(i))) {
				return false;
			}
		}
		logger.log(ELogLevel.DEBUG, "Only refactorings in " + newRegion.getUniformPath() + ": "
				+ newRegion.getSimpleName());
		return true;
	}

	/**
	 * Returns the names the method declares: its parameters and local variables (those of nested entities too, with
	 * the variables of for heads, catch parameters and locals constructed with arguments).
	 */
	private Set<String> getDeclaredNames(ShallowEntity method) {
		ITypeInfoExtractor extractor = TypeInfoExtractorFactory.getTypeInfoExtractor(language, null);
		CLikeLanguageFeatureParserBase parser = (CLikeLanguageFeatureParserBase) LanguageFeatureParser
				.getInstance(language).orElseThrow();
		Set<String> names = new HashSet<>();
		ShallowEntity.traverse(List.of(method), entity -> {
			extractor.extract(entity).forEach(variable -> names.add(variable.getVariableName()));
			addStatementDeclaration(entity, parser, names);
			return true;
		});
		return names;
	}

	/**
	 * Adds the names that a statement declares which the type info extractor doesn't read: the variables of a for
	 * head ({@code for (int i = 0, j = n; ...)}, {@code for (int x : v)}) or an initialized condition
	 * ({@code if (int z = f(); z > 0)}, likewise in while and switch), a catch parameter, a local constructed with
	 * arguments ({@code Box c(b);}) and structured bindings ({@code auto [a, b] = p;}).
	 */
	private static void addStatementDeclaration(ShallowEntity entity, CLikeLanguageFeatureParserBase parser,
			Set<String> names) {
		if (entity.getType() != EShallowEntityType.STATEMENT) {
			return;
		}
		List<IToken> tokens = entity.ownStartTokens();
		boolean condition = Set.of("if", "else if", "while", "switch").contains(entity.getSubtype());
		boolean head = condition || "for".equals(entity.getSubtype()) || "catch".equals(entity.getSubtype());
		if (head) {
			tokens = parser.extractParameterTokens(tokens);
		}
		// structured bindings (auto [a, b] = p; for (const auto& [k, v] : m)) declare the names in brackets
		int open = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LBRACK);
		if (open > 0 && TokenStreamUtils.contains(tokens.subList(0, open), ETokenType.AUTO) && Set.of(ETokenType.AUTO,
				ETokenType.AND, ETokenType.ANDAND).contains(tokens.get(open - 1).getType())) {
			TokenStreamUtils.tokensBetween(tokens, ETokenType.LBRACK, ETokenType.RBRACK).stream().filter(token -> token
					.getType() == ETokenType.IDENTIFIER).forEach(token -> names.add(token.getText()));
			return;
		}
		int end = TokenStreamUtils.endIndexIfNotFound(head ? TokenStreamUtils.firstTokenOfType(tokens, ETokenType.EQ,
				ETokenType.LBRACE, ETokenType.SEMICOLON, ETokenType.COLON)
				: TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LPAREN), tokens);
		List<IToken> declaration = tokens.subList(0, end);
		// a called member or qualified function (a.f(x), std::f(x)), an emitted signal (emit f(x)), a returned,
		// yielded, thrown or deleted expression (return a * f(x), delete[] mk(x)), a conditional (c ? f(x) : g(x)), an
		// expression on a parameter or local (verbose && f(x)) or a condition without initializer (if (a < b))
		// declares nothing
		if (end > 1 && declaration.get(end - 2).getType() != ETokenType.DOT
				&& declaration.get(end - 2).getType() != ETokenType.SCOPE
				&& !Set.of("emit", "Q_EMIT", "return", "co_return", "co_yield", "throw", "delete")
						.contains(declaration.getFirst().getText())
				&& declaration.subList(0, end - 1).stream().noneMatch(token -> token.getType() == ETokenType.QUESTION
						|| names.contains(token.getText()))
				&& !(condition && (end == tokens.size() || tokens.get(end).getType() != ETokenType.EQ
						&& tokens.get(end).getType() != ETokenType.LBRACE))
				&& parser.getModifiersAndTypeFromTokens(declaration).getSecond() != null) {
			names.add(declaration.getLast().getText());
			// the further variables of a head (j of for (int i = 0, j = n; ...))
			for (List<IToken> declarator : TokenStreamUtils.splitUntilToken(ETokenType.SEMICOLON,
					tokens.subList(end, tokens.size()), ETokenType.COMMA)) {
				int initializer = TokenStreamUtils.firstTokenOfType(declarator, ETokenType.EQ, ETokenType.LBRACE);
				if (head && initializer > 0 && declarator.get(initializer - 1).getType() == ETokenType.IDENTIFIER) {
					names.add(declarator.get(initializer - 1).getText());
				}
			}
		}
	}

	/**
	 * Returns the code tokens of the statements of the method: its head (with the parameters), the start tokens of
	 * each nested entity and the end tokens of the nested entities with children, in the order of the code.
	 */
	private static List<List<IToken>> collectStatements(ShallowEntity method) {
		List<List<IToken>> statements = new ArrayList<>();
		addStatement(method.ownStartTokens(), statements);
		collectStatements(method.getChildren(), statements);
		return statements;
	}

	private static void collectStatements(List<ShallowEntity> entities, List<List<IToken>> statements) {
		for (ShallowEntity entity : entities) {
			addStatement(entity.ownStartTokens(), statements);
			if (entity.hasChildren()) {
				collectStatements(entity.getChildren(), statements);
				addStatement(entity.ownEndTokens(), statements);
			}
		}
	}

	private static void addStatement(List<IToken> tokens, List<List<IToken>> statements) {
		List<IToken> code = tokens.stream().filter(token -> !token.getType().isComment()).toList();
		if (!code.isEmpty()) {
			statements.add(code);
		}
	}

	/** Returns whether the new statement is equal to the old one or differs only by a refactoring. */
	protected boolean areStatementsEqual(ShallowEntity oldEntity, List<IToken> oldTokens, ShallowEntity newEntity,
			List<IToken> newTokens) {
		if (renameDetector.isConsistentRename(oldTokens, newTokens)) {
			return true;
		}
		// an equal statement that keeps a name renamed before breaks the rename
		return !haveSameTexts(oldTokens, newTokens)
				&& detectors.stream().anyMatch(detector -> detector.test(oldTokens, newTokens));
	}

	/**
	 * Returns whether the methods have the same constructor initializer list ({@code : m(x), n{y}}) after their
	 * parameters: it runs as part of the body, but stands in the head, which the compared content leaves out.
	 */
	public static boolean haveSameInitializers(MethodMatchRegion oldRegion, MethodMatchRegion newRegion) {
		return haveSameTexts(getInitializers(oldRegion.getContent().getEntity()),
				getInitializers(newRegion.getContent().getEntity()));
	}

	/** Returns the code tokens of the method head from the colon after the parameters on (none without one). */
	private static List<IToken> getInitializers(ShallowEntity method) {
		List<IToken> head = method.ownStartTokens().stream().filter(token -> !token.getType().isComment()).toList();
		int parameters = TokenStreamUtils.firstTokenOfType(head, ETokenType.LPAREN);
		int colon = parameters == TokenStreamUtils.NOT_FOUND ? TokenStreamUtils.NOT_FOUND
				: TokenStreamUtils.firstTokenOfType(head, TokenStreamUtils.findMatchingClosingToken(head,
						parameters + 1, ETokenType.LPAREN, ETokenType.RPAREN), ETokenType.COLON, ETokenType.LBRACE);
		if (colon == TokenStreamUtils.NOT_FOUND || head.get(colon).getType() != ETokenType.COLON) {
			return List.of();
		}
		return head.subList(colon, head.size());
	}

	/** Returns whether the token lists have the same texts. */
	public static boolean haveSameTexts(List<IToken> first, List<IToken> second) {
		if (first.size() != second.size()) {
			return false;
		}
		for (int i = 0; i < first.size(); i++) {
			if (!first.get(i).getText().equals(second.get(i).getText())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The call patterns (see {@link MethodMatchRegion#getMethodCallPattern()}) of methods in the old version mapped
	 * to those of their matches in the new version, to recognize calls of methods that moved to another class or
	 * namespace.
	 */
	public static class MethodCallPatternMapping {

		/** The new call patterns by the old ones. */
		private final Map<String, String> newPatternsByOldPattern = new HashMap<>();

		/** Records that the old method matches the new one. */
		public void storeMapping(MethodMatchRegion oldRegion, MethodMatchRegion newRegion) {
			newPatternsByOldPattern.put(oldRegion.getMethodCallPattern(), newRegion.getMethodCallPattern());
		}

		/**
		 * Returns whether a method called with the old qualifier (parts joined with {@code #}) and name moved so
		 * that it is called with the new qualifier.
		 */
		public boolean isMoved(String oldQualifier, String newQualifier, String methodName) {
			String oldSuffix = oldQualifier + "#" + methodName + "#";
			String newSuffix = newQualifier + "#" + methodName + "#";
			return newPatternsByOldPattern.entrySet().stream()
					.anyMatch(entry -> withoutParameterCount(entry.getKey()).endsWith(oldSuffix)
							&& withoutParameterCount(entry.getValue()).endsWith(newSuffix));
		}

		/** Returns the pattern without the parameter count but with its separator. */
		private static String withoutParameterCount(String pattern) {
			return pattern.substring(0, pattern.lastIndexOf('#') + 1);
		}
	}
}
