/*
 * Turns a shallow entity into typed variables. Method parameters are each parsed on their own,
 * while attribute and local-variable statements are split at top-level commas. Later declarators
 * reuse the modifiers and base type parsed from the first one, and any other entity type gives an
 * empty list.
 */
package eu.galriro.check.framework.typetracker;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.collections.Pair;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

/**
 * Extracts the variables of C-like languages: the declarators of attributes and local variables
 * ({@code int a = 1, b;}) and the parameters of methods.
 */
class CLikeTypeInfoExtractor implements ITypeInfoExtractor {

	private final CLikeLanguageFeatureParserBase featureParser;

	/** Constructor. */
	CLikeTypeInfoExtractor(CLikeLanguageFeatureParserBase featureParser) {
		this.featureParser = featureParser;
	}

	@Override
	public List<TypedVariable> extract(ShallowEntity entity) {
		List<TypedVariable> result = new ArrayList<>();
		if (entity.getType() == EShallowEntityType.METHOD) {
			for (List<IToken> parameter : featureParser.extractParameters(entity.ownStartTokens())) {
				addDeclaration(parameter, entity, result);
			}
		} else if (entity.getType() == EShallowEntityType.ATTRIBUTE
				|| "local variable".equals(entity.getSubtype())) {
			List<IToken> tokens = TokenStreamUtils.removeAtEnd(entity.ownStartTokens(), ETokenType.SEMICOLON);
			// Commas nested in parentheses, generics, braces or brackets do not split, so `Map<K,
			// V> m = f(a, b), n;` yields two declarators.
			List<List<IToken>> declarators = TokenStreamUtils.splitWithNesting(tokens, ETokenType.COMMA,
					List.of(ETokenType.LPAREN, ETokenType.LT, ETokenType.LBRACE, ETokenType.LBRACK),
					List.of(ETokenType.RPAREN, ETokenType.GT, ETokenType.RBRACE, ETokenType.RBRACK));
			// Null when no type is recognised in the first declarator, and then the later
			// declarators are skipped as well.
			Pair<TypedVariable, String> first = declarators.isEmpty() ? null
					: addDeclaration(declarators.getFirst(), entity, result);
			// Math.min keeps the sublist bounds valid when there are no declarators.
			for (List<IToken> declarator : declarators.subList(Math.min(1, declarators.size()), declarators.size())) {
				// Only the leading name of a later declarator is used, so `int a[2], b = 3;` types
				// a as "int[2]" and b as "int".
				if (first != null && !declarator.isEmpty() && declarator.getFirst().getType().isIdentifier()) {
					result.add(new TypedVariable(declarator.getFirst().getText(), first.getSecond(),
							first.getFirst().getModifiers(), entity));
				}
			}
		}
		return result;
	}

	/**
	 * Adds the variable declared by the tokens ({@code [modifiers] type name [= ...]}); returns it with its type
	 * without array brackets, or null.
	 */
	private Pair<TypedVariable, String> addDeclaration(List<IToken> tokens, ShallowEntity entity,
			List<TypedVariable> result) {
		// Cutting before the first =, { or : leaves out whatever follows them, such as an
		// initializer.
		int end = TokenStreamUtils.endIndexIfNotFound(TokenStreamUtils.firstTokenOfType(tokens, ETokenType.EQ,
				ETokenType.LBRACE, ETokenType.COLON), tokens);
		List<IToken> declaration = new ArrayList<>(tokens.subList(0, end));
		List<IToken> arraySuffix = new ArrayList<>();
		// Bracket groups are peeled from the end and prepended, so for `int a[3][4]` the suffix is
		// "[3][4]" and the declaration becomes `int a`.
		while (declaration.size() > 2 && declaration.getLast().getType() == ETokenType.RBRACK) {
			int open = TokenStreamUtils.findMatchingOpeningToken(declaration, declaration.size() - 2,
					ETokenType.LBRACK, ETokenType.RBRACK);
			// An unmatched bracket stops the peeling and leaves the rest in place.
			if (open < 0) {
				break;
			}
			arraySuffix.addAll(0, declaration.subList(open, declaration.size()));
			declaration = new ArrayList<>(declaration.subList(0, open));
		}
		Pair<List<IToken>, String> modifiersAndType = featureParser.getModifiersAndTypeFromTokens(declaration);
		if (modifiersAndType.getSecond() == null) {
			return null;
		}
		EnumSet<ETokenType> modifiers = EnumSet.noneOf(ETokenType.class);
		modifiersAndType.getFirst().forEach(token -> modifiers.add(token.getType()));
		// Bracket texts are joined without separators, so "int" plus "[3]" gives "int[3]".
		String typeName = modifiersAndType.getSecond() + arraySuffix.stream().map(IToken::getText)
				.reduce("", String::concat);
		TypedVariable variable = new TypedVariable(declaration.getLast().getText(), typeName, modifiers, entity);
		result.add(variable);
		// The second element is the type without brackets, which later declarators share.
		return new Pair<>(variable, modifiersAndType.getSecond());
	}
}
