package org.solmerio.engine.index.analysis.comments;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

/**
 * Base class of the analyses of comment completeness: the entities of each element selected by an entity selection
 * expression (see {@link EntitySelectionExpression}) are checked for an interface comment, i.e. a comment directly
 * before them. Where the language has documentation comments, the comment may be required to be one. Optionally, a
 * comment inside the entity counts as well; a string literal opening the body (a Python docstring) always counts.
 */
public abstract class CommentCompletenessAnalyzerBase {

	/** The languages that have documentation comments (e.g. {@code /**} or {@code ///}, Python's docstrings). */
	private static final Set<ELanguage> DOCUMENTATION_COMMENT_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CPP,
			ELanguage.C, ELanguage.CS, ELanguage.JAVASCRIPT, ELanguage.KOTLIN, ELanguage.GROOVY, ELanguage.SWIFT,
			ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.PHP, ELanguage.RUST, ELanguage.DART,
			ELanguage.XTEND, ELanguage.GOSU, ELanguage.ABAP, ELanguage.PYTHON);

	/** Whether interface comments must be documentation comments. */
	private final boolean requireDocComment;

	/** The expression selecting the entities that need an interface comment. */
	private final String entitySelectionExpression;

	/** Whether a comment inside the entity counts as its interface comment. */
	private final boolean allowCommentInside;

	/** The compiled {@link #entitySelectionExpression}. */
	private Predicate<ShallowEntity> selector;

	/** The top-level entities of the element being analyzed. */
	private List<ShallowEntity> topLevelEntities = List.of();

	/** Constructor. */
	protected CommentCompletenessAnalyzerBase(boolean requireDocComment, String entitySelectionExpression,
			boolean allowCommentInside) {
		this.requireDocComment = requireDocComment;
		this.entitySelectionExpression = entitySelectionExpression;
		this.allowCommentInside = allowCommentInside;
	}

	/**
	 * Analyzes the elements whose language the shallow parser supports.
	 *
	 * @throws SolmeRioException
	 *             if the selection expression is invalid or the content cannot be read
	 */
	public void performAnalysis(List<TokenElementInfo> elements) throws SolmeRioException {
		selector = EntitySelectionExpression.compile(entitySelectionExpression, () -> topLevelEntities);
		for (TokenElementInfo element : elements) {
			if (element.getRawShallowEntities() != null) {
				analyzeTokens(element.getRawTokens(), element);
			}
		}
	}

	/**
	 * Analyzes the selected entities of the element, whose (unfiltered) tokens are given. A Go declaration group counts
	 * as its declarations, each commented by a comment before it or before the group.
	 */
	protected void analyzeTokens(List<IToken> tokens, TokenElementInfo element) throws StorageException {
		topLevelEntities = element.getRawShallowEntities();
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listMatchingEntitiesRecursive(
				element.getRawShallowEntities(), entity -> !entity.includedTokens().isEmpty())) {
			List<ShallowEntity> siblings = entity.getParent() == null ? element.getRawShallowEntities()
					: entity.getParent().getChildren();
			for (ShallowEntity declaration : splitGoDeclarationGroup(entity)) {
				if (selector.test(declaration)) {
					analyzeSelectedEntity(declaration, element, declaration == entity
							? isCommented(entity, siblings, tokens, element.getLanguage())
							: isCommented(declaration, List.of(declaration), tokens, element.getLanguage())
									|| isCommented(entity, siblings, tokens, element.getLanguage()));
				}
			}
		}
	}

	/**
	 * Returns the entity or, if it is a top-level Go declaration group ({@code const}, {@code var} or {@code type}
	 * with parentheses, one entity of the shallow parser), an entity per declaration in it, named by its first name.
	 */
	private static List<ShallowEntity> splitGoDeclarationGroup(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		if (entity.getParent() != null || ShallowParsingUtils.getLanguage(entity) != ELanguage.GO || tokens.size() < 2
				|| !EnumSet.of(ETokenType.CONST, ETokenType.VAR, ETokenType.TYPE).contains(tokens.getFirst().getType())
				|| tokens.get(1).getType() != ETokenType.LPAREN) {
			return List.of(entity);
		}
		List<ShallowEntity> declarations = new ArrayList<>();
		int depth = 0;
		for (int i = 1; i < tokens.size(); i++) {
			IToken previous = tokens.get(i - 1);
			ETokenType type = tokens.get(i).getType();
			// a declaration starts the group, follows a semicolon or starts a line that continues no expression
			if (depth == 1 && type == ETokenType.IDENTIFIER && (EnumSet.of(ETokenType.LPAREN, ETokenType.SEMICOLON)
					.contains(previous.getType()) || tokens.get(i).getLineNumber() > previous.getLineNumber()
							&& !previous.getType().isOperator() && previous.getType() != ETokenType.COMMA)) {
				declarations.add(new ShallowEntity(entity.getType(), entity.getSubtype(), tokens.get(i).getText(),
						entity.getAllTokensOfFile(), entity.getStartTokenIndex() + i));
			}
			if (EnumSet.of(ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE).contains(type)) {
				depth++;
			} else if (EnumSet.of(ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE).contains(type)) {
				depth--;
			}
		}
		for (int i = 0; i < declarations.size(); i++) {
			declarations.get(i).setEndTokenIndex(i + 1 < declarations.size()
					? declarations.get(i + 1).getStartTokenIndex()
					: entity.getStartTokenIndex() + tokens.size() - 1);
		}
		return declarations;
	}

	/**
	 * Returns whether the entity has an interface comment: right before it, its annotations, the {@code typedef}
	 * declaring it or what names or exports a JavaScript function (the comment's line end may stand between), in Rust
	 * also among its attributes, a docstring or, where allowed, a comment inside.
	 */
	private boolean isCommented(ShallowEntity entity, List<ShallowEntity> siblings, List<IToken> tokens,
			ELanguage language) {
		List<ShallowEntity> annotations = EntitySelectionExpression.getAnnotations(entity, siblings);
		ShallowEntity parent = entity.getParent();
		IToken holder = EntitySelectionExpression.getFunctionHolder(entity);
		int start = holder != null ? holder.getOffset()
				: (parent != null && "typedef".equals(parent.getSubtype()) ? parent
						: annotations.isEmpty() ? entity : annotations.getFirst()).includedTokens().getFirst()
						.getOffset();
		int end = entity.getEndOffset();
		int index = 0;
		while (index < tokens.size() && tokens.get(index).getOffset() < start) {
			index++;
		}
		int before = index > 0 && tokens.get(index - 1).getType() == ETokenType.EOL ? index - 1 : index;
		if (before > 0 && isInterfaceComment(tokens.get(before - 1), language)) {
			return true;
		}
		// rustdoc reads doc comments anywhere among the attributes
		for (int i = index; language == ELanguage.RUST && i < tokens.size()
				&& tokens.get(i).getOffset() < entity.includedTokens().getFirst().getOffset(); i++) {
			if (isInterfaceComment(tokens.get(i), language)) {
				return true;
			}
		}
		if (startsWithDocstring(entity)) {
			return true;
		}
		if (!allowCommentInside) {
			return false;
		}
		for (; index < tokens.size() && tokens.get(index).getOffset() <= end; index++) {
			if (tokens.get(index).getType().isComment()) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the token is a comment that may serve as interface comment. */
	private boolean isInterfaceComment(IToken token, ELanguage language) {
		if (!token.getType().isComment()) {
			return false;
		}
		return !requireDocComment || !DOCUMENTATION_COMMENT_LANGUAGES.contains(language)
				|| token.getType() == ETokenType.DOCUMENTATION_COMMENT;
	}

	/** Returns whether the first statement in the entity's body is a lone string literal (a docstring). */
	private static boolean startsWithDocstring(ShallowEntity entity) {
		List<ShallowEntity> children = entity.getChildren();
		if (children.isEmpty() || children.getFirst().getType() != EShallowEntityType.STATEMENT) {
			return false;
		}
		List<IToken> statement = children.getFirst().includedTokens().stream()
				.filter(token -> token.getType() != ETokenType.EOL && token.getType() != ETokenType.SEMICOLON)
				.toList();
		return statement.size() == 1 && statement.getFirst().getType() == ETokenType.STRING_LITERAL;
	}

	/** Analyzes a selected entity of the element, given whether it has an interface comment. */
	protected abstract void analyzeSelectedEntity(ShallowEntity entity, TokenElementInfo element,
			boolean isCommented);
}
