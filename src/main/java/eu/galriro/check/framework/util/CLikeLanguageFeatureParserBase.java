package eu.galriro.check.framework.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.preprocessor.c.IncludeDirectiveMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.PreprocessedTokenStreamUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.variable.CLikeVariableUseExtractor;

/**
 * Base class of the language feature parsers for C-like languages: modifiers, return types, parameters,
 * annotations and imports of entities.
 */
public abstract class CLikeLanguageFeatureParserBase implements ILanguageFeatureParser {

	/** The tokens that are identifiers. */
	protected static final ITokenMatcher VALID_IDENTIFIERS = ETokenType.IDENTIFIER;

	/** Tokens that are part of a type after its name: generic brackets, pointers, references, arrays. */
	private static final ITokenMatcher TYPE_SUFFIX_TOKENS = ITokenMatcher.anyOfType(ETokenType.LT, ETokenType.GT,
			ETokenType.COMMA, ETokenType.MULT, ETokenType.AND, ETokenType.ANDAND, ETokenType.LBRACK,
			ETokenType.RBRACK, ETokenType.DOT, ETokenType.SCOPE, ETokenType.QUESTION, ETokenType.ELLIPSIS);

	private final ELanguage language;

	/** The keywords naming primitive types. */
	protected final ITokenMatcher primitiveTypes;

	/** Finds the reads of variables. */
	protected final CLikeVariableUseExtractor variableUseExtractor;

	/** Constructor. */
	protected CLikeLanguageFeatureParserBase(ELanguage language, ITokenMatcher primitiveTypes,
			CLikeVariableUseExtractor variableUseExtractor) {
		this.language = language;
		this.primitiveTypes = primitiveTypes;
		this.variableUseExtractor = variableUseExtractor;
	}

	@Override
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns whether the entity is an import (or include). */
	public boolean isImport(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META && (entity.getSubtype().equals("import")
				|| entity.getSubtype().matches("#\\s*(include|import).*"));
	}

	/** Returns the name of what the import entity imports. */
	public String getImportName(ShallowEntity entity) {
		if (!entity.ownStartTokens().isEmpty()) {
			IncludeDirectiveMatcher matcher = new IncludeDirectiveMatcher(entity.ownStartTokens().getFirst());
			if (matcher.match()) {
				return matcher.getIncludedName();
			}
		}
		return entity.getName();
	}

	/** Returns the tokens within the first parentheses of the method head (the parameter list). */
	public List<IToken> extractParameterTokens(List<IToken> methodStartTokens) {
		int open = TokenStreamUtils.firstTokenOfType(methodStartTokens, ETokenType.LPAREN);
		if (open < 0) {
			return new ArrayList<>();
		}
		int close = TokenStreamUtils.endIndexIfNotFound(TokenStreamUtils.findMatchingClosingToken(methodStartTokens,
				open + 1, ETokenType.LPAREN, ETokenType.RPAREN), methodStartTokens);
		return new ArrayList<>(methodStartTokens.subList(open + 1, close));
	}

	/** Returns the parameters of the method head, each as its tokens. */
	public List<List<IToken>> extractParameters(List<IToken> methodStartTokens) {
		List<IToken> parameterTokens = extractParameterTokens(methodStartTokens);
		if (parameterTokens.isEmpty()) {
			return new ArrayList<>();
		}
		return TokenStreamUtils.splitWithNesting(parameterTokens, ETokenType.COMMA,
				List.of(ETokenType.LPAREN, ETokenType.LT, ETokenType.LBRACK, ETokenType.LBRACE),
				List.of(ETokenType.RPAREN, ETokenType.GT, ETokenType.RBRACK, ETokenType.RBRACE));
	}

	/** Returns the index of the name of the method in its start tokens: the token before the parameters. */
	protected static int methodNameIndex(List<IToken> startTokens) {
		int depth = 0;
		for (int i = 0; i < startTokens.size(); i++) {
			ETokenType type = startTokens.get(i).getType();
			if (type == ETokenType.LT) {
				depth++;
			} else if (type == ETokenType.GT) {
				depth = Math.max(0, depth - 1);
			} else if (type == ETokenType.LPAREN && depth == 0) {
				return i - 1;
			}
		}
		return startTokens.size() - 1;
	}

	/** Returns the modifiers and the return type (null if there is none, e.g. for constructors) of the method. */
	public Pair<List<IToken>, String> getModifiersAndReturnType(ShallowEntity method) {
		List<IToken> startTokens = withoutAnnotations(method.ownStartTokens());
		int nameIndex = methodNameIndex(startTokens);
		return getModifiersAndTypeFromTokens(startTokens.subList(0, Math.max(0, nameIndex + 1)));
	}

	/**
	 * Splits a declaration such as {@code static const int x} into its modifiers and its type (the tokens before
	 * the name). The type is null if the tokens do not have the form of a declaration.
	 */
	public Pair<List<IToken>, String> getModifiersAndTypeFromTokens(List<IToken> tokens) {
		List<IToken> modifiers = new ArrayList<>();
		List<IToken> typeTokens = new ArrayList<>();
		for (int i = 0; i + 1 < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (typeTokens.isEmpty() && token.getType().isKeyword() && !primitiveTypes.matches(token)) {
				modifiers.add(token);
			} else if (primitiveTypes.matches(token) || token.getType().isIdentifier()
					|| TYPE_SUFFIX_TOKENS.matches(token) || token.getType() == ETokenType.CONST
					|| token.getType() == ETokenType.VOLATILE) {
				typeTokens.add(token);
			} else {
				return new Pair<>(modifiers, null);
			}
		}
		boolean declaration = !tokens.isEmpty() && !typeTokens.isEmpty()
				&& tokens.getLast().getType().isIdentifier();
		return new Pair<>(modifiers, declaration ? TokenStreamTextUtils.concatTokenTexts(typeTokens, " ")
				.replace(" <", "<").replace("< ", "<").replace(" >", ">").replace(" ,", ",").replace(" *", "*")
				.replace(" &", "&").replace(" [", "[").replace(" ]", "]").replace(" . ", ".").replace(" :: ", "::")
				: null);
	}

	/** Returns whether any token of the entity stems from macro expansion. */
	public boolean containsMacroExpandedContent(ShallowEntity entity) {
		return entity.includedTokens().stream().anyMatch(PreprocessedTokenStreamUtils::isTokenMacroExpanded);
	}

	/** Returns the tokens without leading annotations such as {@code @Override} or {@code [[nodiscard]]}. */
	protected static List<IToken> withoutAnnotations(List<IToken> tokens) {
		int start = 0;
		while (start < tokens.size()) {
			ETokenType type = tokens.get(start).getType();
			if (type == ETokenType.AT_OPERATOR && start + 1 < tokens.size()) {
				start += 2;
				while (start + 1 < tokens.size() && tokens.get(start).getType() == ETokenType.DOT) {
					start += 2;
				}
				if (start < tokens.size() && tokens.get(start).getType() == ETokenType.LPAREN) {
					start = TokenStreamUtils.endIndexIfNotFound(TokenStreamUtils.findMatchingClosingToken(tokens,
							start + 1, ETokenType.LPAREN, ETokenType.RPAREN), tokens) + 1;
				}
			} else if (type == ETokenType.LBRACK && start + 1 < tokens.size()
					&& tokens.get(start + 1).getType() == ETokenType.LBRACK) {
				start = TokenStreamUtils.endIndexIfNotFound(TokenStreamUtils.findMatchingClosingToken(tokens, start + 1,
						ETokenType.LBRACK, ETokenType.RBRACK), tokens) + 1;
			} else {
				break;
			}
		}
		return tokens.subList(Math.min(start, tokens.size()), tokens.size());
	}

	/** Returns the annotation entities directly before the entity (its preceding META "annotation" siblings). */
	public static List<ShallowEntity> getAnnotations(ShallowEntity entity) {
		List<ShallowEntity> result = new ArrayList<>();
		ShallowEntity parent = entity.getParent();
		if (parent == null) {
			return result;
		}
		List<ShallowEntity> siblings = parent.getChildren();
		for (int i = siblings.indexOf(entity) - 1; i >= 0; i--) {
			ShallowEntity sibling = siblings.get(i);
			if (sibling.getType() != EShallowEntityType.META || !"annotation".equals(sibling.getSubtype())) {
				break;
			}
			result.addFirst(sibling);
		}
		return result;
	}

	/** Returns whether the annotation has one of the (simple or qualified) names. */
	public static boolean isSpecificAnnotation(ShallowEntity annotation, Collection<String> names) {
		return annotation.getName() != null && names.contains(annotation.getName());
	}

	/** Returns the tokens of the return type of the method (without modifiers), empty for constructors. */
	public static List<IToken> getMethodReturnType(ShallowEntity method) {
		List<IToken> startTokens = withoutAnnotations(method.ownStartTokens());
		int nameIndex = methodNameIndex(startTokens);
		List<IToken> result = new ArrayList<>();
		int depth = 0;
		for (IToken token : startTokens.subList(0, Math.max(0, nameIndex))) {
			ETokenType type = token.getType();
			if (type == ETokenType.LT && result.isEmpty()) {
				depth++;
			} else if (type == ETokenType.GT && depth > 0) {
				depth--;
			} else if (depth == 0 && !(type.isKeyword() && !isTypeKeyword(type))) {
				result.add(token);
			}
		}
		return result;
	}

	private static boolean isTypeKeyword(ETokenType type) {
		return Set.of(ETokenType.VOID, ETokenType.INT, ETokenType.LONG, ETokenType.SHORT, ETokenType.BYTE,
				ETokenType.CHAR, ETokenType.BOOLEAN, ETokenType.BOOL, ETokenType.FLOAT, ETokenType.DOUBLE,
				ETokenType.VAR, ETokenType.STRING, ETokenType.OBJECT).contains(type);
	}
}
