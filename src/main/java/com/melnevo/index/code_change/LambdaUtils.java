package com.melnevo.index.code_change;

import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Utility methods for identifying lambdas in shallow parse trees and determining their position relative to their
 * parent. The lambda position helps to decide whether the lambda needs an own method region.
 */
final class LambdaUtils {

	/**
	 * Minimum raw line span ({@code endLine - startLine + 1}) a lambda without context needs to be indexed as a
	 * method of its own.
	 */
	private static final int MINIMUM_LAMBDA_LINE_COUNT = 6;

	private LambdaUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the given entity is a lambda. */
	static boolean isLambda(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.METHOD && "lambda".equals(entity.getSubtype());
	}

	/** Returns the position of the given lambda relative to its parent, or {@code null} for non-lambdas. */
	static @Nullable LambdaPosition positionOf(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		if (!isLambda(entity) || parent == null) {
			return null;
		}
		// Without the LambdaPositions cache this rescans all tokens of the parent on every call.
		return LambdaPosition.ofLambdaChildren(parent).get(entity);
	}

	/**
	 * Determines lambda positions within the same parent in a single token pass. Positions of all lambdas of a parent
	 * are cached once one of them is queried.
	 */
	/* package */ static final class LambdaPositions {

		/**
		 * Identity keys, because distinct entities with equal content must keep separate
		 * positions.
		 */
		private final Map<ShallowEntity, LambdaPosition> positions = new IdentityHashMap<>();

		/** Returns the position of the given lambda, or {@code null} for non-lambdas. */
		@Nullable LambdaPosition of(ShallowEntity entity) {
			ShallowEntity parent = entity.getParent();
			if (!isLambda(entity) || parent == null) {
				return null;
			}
			// A miss scans the whole parent once and caches every lambda child, so later lambdas
			// of the same parent cost no further token pass.
			if (!positions.containsKey(entity)) {
				positions.putAll(LambdaPosition.ofLambdaChildren(parent));
			}
			return positions.get(entity);
		}

	}

	/**
	 * Returns whether the lambda described by <code>position</code> has a place of its own. It does if it is no
	 * lambda, if it is the value of a literal property of a named parent, or if it is the only lambda within its
	 * parent and has a default export name, a call argument name or belongs to a declaration.
	 */
	/* package */ static boolean hasPlaceOfItsOwn(@Nullable LambdaPosition position) {
		if (position == null) {
			return true;
		}
		ShallowEntity parent = position.parent();
		// A literal property value of a named parent is named as "parent#property", which is
		// unique even when the parent holds several lambdas.
		if (position.literalPropertyName() != null && parent.getName() != null) {
			return true;
		}
		// With two or more lambdas in one parent, a default export, argument or declaration name
		// would be shared between them, so none of them gets a place of its own.
		if (!hasSingleLambdaChild(parent)) {
			return false;
		}
		return position.defaultExportName() != null || position.callArgumentName() != null
				|| belongsToDeclaration(position);
	}

	/** Returns the default export name of the given lambda position, if any. */
	static @Nullable String getDefaultExportName(@Nullable LambdaPosition position) {
		if (position == null) {
			return null;
		}
		return position.defaultExportName();
	}

	/**
	 * Returns the name of an enclosing declaration such as {@code const onSuccess = ...} if the lambda is the only
	 * lambda of the declaration and directly provides its value, otherwise {@code null}.
	 */
	static @Nullable String getEnclosingDeclarationName(@Nullable LambdaPosition position) {
		if (position == null) {
			return null;
		}
		ShallowEntity parent = position.parent();
		String declarationName = parent.getName();
		if (declarationName == null || !hasSingleLambdaChild(parent) || !belongsToDeclaration(position)) {
			return null;
		}
		return declarationName;
	}

	/**
	 * Returns a qualified name for a lambda that is the value of an object-literal property such as
	 * {@code onSuccess} in {@code const handlers = { onSuccess: () => {...} }}, or {@code null} otherwise.
	 */
	static @Nullable String getLiteralEntryName(@Nullable LambdaPosition position) {
		if (position == null || position.literalPropertyName() == null) {
			return null;
		}
		String declarationName = position.parent().getName();
		if (declarationName == null) {
			return null;
		}
		return declarationName + "#" + position.literalPropertyName();
	}

	/** Returns the string-literal argument name of the call containing the given lambda, or {@code null}. */
	static @Nullable String getCallArgumentName(@Nullable LambdaPosition position) {
		if (position == null) {
			return null;
		}
		return position.callArgumentName();
	}

	/**
	 * Returns whether the value of the original declaration directly encloses the given lambda position, e.g. as the
	 * (parenthesized) assignment value.
	 */
	private static boolean belongsToDeclaration(LambdaPosition position) {
		if (position.literalPropertyName() != null) {
			// Lambdas defined within a literal are part of the definition of the literal
			return false;
		}
		// Inside exactly one pair of parentheses, e.g. "const f = (() => {...})", any assignment
		// before the lambda counts.
		if (position.parenthesisDepth() == 1) {
			return position.assignment() != EAssignment.NONE;
		}
		// Deeper nesting means the lambda is an argument or part of an expression, not the
		// declaration value.
		if (position.parenthesisDepth() != 0) {
			return false;
		}
		// At parenthesis depth 0 the lambda is either directly assigned or the value of an attribute
		return position.assignment() == EAssignment.DIRECT || position.parent().getType() == EShallowEntityType.ATTRIBUTE;
	}

	/**
	 * Returns whether the given parent contains exactly one direct lambda child. The stream is limited so that not all
	 * lambdas of a large parent are traversed.
	 */
	private static boolean hasSingleLambdaChild(ShallowEntity entity) {
		// limit(2) is enough to tell exactly one lambda from more than one.
		return entity.getChildren().stream().filter(LambdaUtils::isLambda).limit(2).count() == 1;
	}

	/** Returns whether the given entity has any lambda as a direct child. */
	/* package */ static boolean hasLambdaChild(ShallowEntity entity) {
		return entity.getChildren().stream().anyMatch(LambdaUtils::isLambda);
	}

	/**
	 * Returns whether the given lambda has no name, is no declaration value and spans fewer than
	 * {@link #MINIMUM_LAMBDA_LINE_COUNT} lines, so that it should not be a method on its own.
	 */
	/* package */ static boolean isTooShortForMethodOfItsOwn(ShallowEntity entity, @Nullable LambdaPosition position,
			int rawStartLine, int rawEndLine) {
		// Named lambdas and declaration values always keep their own method region, whatever their
		// length.
		if (!isLambda(entity) || entity.getName() != null || isDeclarationValue(position)) {
			return false;
		}
		// Raw lines are counted inclusively, so a lambda on lines 10 to 14 spans 5 lines and is
		// too short, while one on lines 10 to 15 spans 6 and is long enough.
		return rawEndLine - rawStartLine + 1 < MINIMUM_LAMBDA_LINE_COUNT;
	}

	private static boolean isDeclarationValue(@Nullable LambdaPosition position) {
		// Only depth 0 counts here, so a parenthesized declaration value may still be judged too
		// short.
		return position != null && position.parenthesisDepth() == 0 && belongsToDeclaration(position);
	}

	/* package */ enum EAssignment {
		NONE, PRECEDING, DIRECT
	}

	/**
	 * Describes a lambda's location relative to its parent.
	 *
	 * @param parenthesisDepth number of open parentheses around the lambda within the parent
	 * @param assignment whether and how the lambda is assigned to a name at parenthesis depth zero
	 * @param literalPropertyName name of an object-literal property whose value is the lambda
	 * @param defaultExportName text of the {@code default} token of an {@code export default} statement containing the
	 *            lambda
	 * @param callArgumentName unquoted string-literal argument of the call containing the lambda
	 */
	/* package */ record LambdaPosition(
			ShallowEntity parent,
			int parenthesisDepth,
			EAssignment assignment,
			@Nullable String literalPropertyName,
			@Nullable String defaultExportName,
			@Nullable String callArgumentName) {

		private static Map<ShallowEntity, LambdaPosition> ofLambdaChildren(ShallowEntity parent) {
			List<ShallowEntity> lambdas = CollectionUtils.filter(parent.getChildren(), LambdaUtils::isLambda);
			if (lambdas.isEmpty()) {
				return Collections.emptyMap();
			}
			Map<ShallowEntity, LambdaPosition> positions = new IdentityHashMap<>();
			TokenScan scan = new TokenScan();
			int nextLambda = 0;
			for (IToken token : parent.includedTokens()) {
				// Tokens and lambdas are both in offset order. Each lambda takes the scan state
				// from just before its first token, and a while loop places lambdas that start
				// before the same token.
				while (nextLambda < lambdas.size() && token.getOffset() >= lambdas.get(nextLambda).getStartOffset()) {
					positions.put(lambdas.get(nextLambda), scan.toPosition(parent));
					nextLambda++;
				}
				// All lambdas are positioned, the remaining tokens are irrelevant
				if (nextLambda == lambdas.size()) {
					return positions;
				}
				scan.advance(token);
			}
			// Lambdas that start after the last token of the parent get the state left by the full
			// scan.
			while (nextLambda < lambdas.size()) {
				positions.put(lambdas.get(nextLambda), scan.toPosition(parent));
				nextLambda++;
			}
			return positions;
		}

		/**
		 * Returns the text of the {@code default} token if the parent starts with {@code export default} and the lambda
		 * is within the first parentheses.
		 */
		private static @Nullable String determineDefaultExportName(int parenthesisDepth, @Nullable IToken firstToken,
				@Nullable IToken secondToken) {
			// Only a lambda in the first parentheses is named, as in "export default (() => ...)".
			if (parenthesisDepth != 1 || firstToken == null || secondToken == null) {
				return null;
			}
			if (firstToken.getType() == ETokenType.EXPORT && secondToken.getType() == ETokenType.DEFAULT) {
				return secondToken.getText();
			}
			return null;
		}

		/**
		 * Returns the property name if the lambda is preceded by <code>name:</code> within braces, e.g. in
		 * <code>{ name: () => { ...} }</code>.
		 */
		private static @Nullable String determineLiteralPropertyName(int braceDepth,
				@Nullable IToken secondToLastToken, @Nullable IToken lastToken) {
			// A colon right before the lambda names it only inside braces. This keeps out cases
			// such as a ternary "a ? b : () => ..." at top level.
			if (braceDepth <= 0 || lastToken == null || secondToLastToken == null) {
				return null;
			}
			if (lastToken.getType() == ETokenType.COLON
					&& secondToLastToken.getType().getTokenClass() == ETokenType.ETokenClass.IDENTIFIER) {
				return secondToLastToken.getText();
			}
			return null;
		}

		/**
		 * Returns the first string-literal argument of the call containing the lambda, e.g. <code>'fetch user'</code>
		 * for <code>describe('fetch user', function</code>. At parenthesis depth 0, the first argument is used after a
		 * closing parenthesis, otherwise the last token if it is a string literal.
		 */
		private static @Nullable String determineCallArgumentName(int parenthesisDepth, @Nullable IToken firstArgument,
				@Nullable IToken lastToken) {
			if (parenthesisDepth == 1) {
				return unquotedStringLiteral(firstArgument);
			}
			// At depth 0 after a closed call, such as "describe('x', ...)" ending in ")", the
			// remembered first argument is used. Otherwise a string literal directly before the
			// lambda is used.
			if (parenthesisDepth == 0 && lastToken != null) {
				return lastToken.getType() == ETokenType.RPAREN ? unquotedStringLiteral(firstArgument)
						: unquotedStringLiteral(lastToken);
			}
			return null;
		}

		private static @Nullable String unquotedStringLiteral(@Nullable IToken token) {
			if (token == null || !CheckUtils.STRING_LITERALS.contains(token.getType())) {
				return null;
			}
			String text = CheckUtils.getUnquotedTextForCharacterLiteral(token).strip();
			// Blank or multi-line literals give no usable name.
			return StringUtils.isEmpty(text) || text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0 ? null : text;
		}

		/** Single-pass scan over the tokens preceding a lambda to derive its position and name candidates. */
		private static final class TokenScan {

			private int parenthesisDepth = 0;

			private int braceDepth = 0;

			private boolean hasPrecedingAssignment = false;

			private @Nullable IToken firstToken = null;

			private @Nullable IToken secondToken = null;

			private @Nullable IToken lastToken = null;

			private @Nullable IToken secondToLastToken = null;

			private @Nullable IToken firstArgument = null;

			private boolean isBeforeFirstArgument = false;

			private void advance(IToken token) {
				// This runs before the parenthesis handling, so the token right after the first
				// "(" becomes firstArgument. Each new depth-1 "(" resets it, so the latest call
				// wins.
				if (isBeforeFirstArgument) {
					firstArgument = token;
					isBeforeFirstArgument = false;
				}
				if (token.getType() == ETokenType.LPAREN) {
					parenthesisDepth++;
					if (parenthesisDepth == 1) {
						firstArgument = null;
						isBeforeFirstArgument = true;
					}
				} else if (token.getType() == ETokenType.RPAREN) {
					parenthesisDepth--;
				} else if (token.getType() == ETokenType.LBRACE) {
					braceDepth++;
				} else if (token.getType() == ETokenType.RBRACE) {
					braceDepth--;
				} else if (token.getType() == ETokenType.EQ && parenthesisDepth == 0) {
					hasPrecedingAssignment = true;
				}
				if (firstToken == null) {
					firstToken = token;
				} else if (secondToken == null) {
					secondToken = token;
				}
				secondToLastToken = lastToken;
				lastToken = token;
			}

			private LambdaPosition toPosition(ShallowEntity parent) {
				return new LambdaPosition(parent, parenthesisDepth, assignment(),
						LambdaPosition.determineLiteralPropertyName(braceDepth, secondToLastToken, lastToken),
						LambdaPosition.determineDefaultExportName(parenthesisDepth, firstToken, secondToken),
						LambdaPosition.determineCallArgumentName(parenthesisDepth, firstArgument, lastToken));
			}

			private EAssignment assignment() {
				if (!hasPrecedingAssignment) {
					return EAssignment.NONE;
				}
				// DIRECT only if "=" is the token right before the lambda. An earlier "=" yields
				// PRECEDING.
				if (parenthesisDepth == 0 && lastToken != null && lastToken.getType() == ETokenType.EQ) {
					return EAssignment.DIRECT;
				}
				return EAssignment.PRECEDING;
			}

		}
	}

}
