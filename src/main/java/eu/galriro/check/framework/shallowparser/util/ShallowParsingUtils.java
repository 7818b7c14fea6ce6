package eu.galriro.check.framework.shallowparser.util;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * Utility methods for working with shallow entities.
 */
public final class ShallowParsingUtils {

	private ShallowParsingUtils() {
		// utility class
	}

	/** Returns the language of the entity's tokens, or null if it has none. */
	public static @Nullable ELanguage getLanguage(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		return tokens.isEmpty() ? null : tokens.getFirst().getLanguage();
	}

	/**
	 * Returns the name tokens of the variables in a comma-separated declaration list such as a parameter list: per
	 * entry, the last identifier before a default value.
	 */
	public static List<IToken> extractVariableNameTokens(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>();
		for (List<IToken> entry : TokenStreamUtils.splitWithNesting(tokens, ETokenType.COMMA,
				List.of(ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE),
				List.of(ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE))) {
			int end = TokenStreamUtils.endIndexIfNotFound(TokenStreamUtils.firstTokenOfType(entry, ETokenType.EQ),
					entry);
			for (int i = end - 1; i >= 0; i--) {
				if (entry.get(i).getType() == ETokenType.IDENTIFIER) {
					result.add(entry.get(i));
					break;
				}
			}
		}
		return result;
	}

	/** Returns the types (of the trees) that span the lines, innermost last. */
	public static List<ShallowEntity> getClassEntities(List<ShallowEntity> entities, int startLine, int endLine) {
		return ShallowEntityTraversalUtils.listMatchingEntitiesRecursive(entities,
				entity -> entity.getType() == EShallowEntityType.TYPE && entity.getStartLine() <= startLine
						&& endLine <= entity.getEndLine());
	}

	/** Returns the names of the attributes declared directly in the types. */
	public static List<String> getClassAttributes(List<ShallowEntity> classEntities) {
		List<String> result = new ArrayList<>();
		for (ShallowEntity type : classEntities) {
			for (ShallowEntity child : type.getChildrenOfType(EShallowEntityType.ATTRIBUTE)) {
				if (child.getName() != null) {
					result.add(child.getName());
				}
			}
		}
		return result;
	}
}
