package org.solmerio.engine.index.analysis.comments;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.text.comments.Comment;
import org.solmerio.lib.commons.string.LineOffsetConverter;

import com.melnevo.index.comment_analysis.CommentExtractor;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * Base class of the analyses that classify the comments of elements (see {@link ECommentCategory}) and analyze them
 * by their category. The comments are taken from the unfiltered tokens of the elements, so their offsets are raw
 * offsets.
 */
public abstract class CommentClassificationAnalysisBase {

	/** The categories of comments. */
	public enum ECommentCategory {

		/** A copyright or license notice. */
		COPYRIGHT,

		/** A comment before the first code of a file. */
		HEADER,

		/** A comment documenting a type, method or attribute (directly before it). */
		INTERFACE,

		/** Any other comment, e.g. in method bodies. */
		INLINE,

		/** A comment separating sections of code, e.g. a line of dashes. */
		SECTION,

		/** A comment holding a task tag (TODO, FIXME, HACK). */
		TASK,

		/** Code that was commented out. */
		COMMENTED_CODE
	}

	/** The languages whose comments can be fully classified (those documenting entities included). */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES = Collections
			.unmodifiableSet(EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.CPP, ELanguage.C));

	/** The entity types whose comments are interface comments. */
	private static final Set<EShallowEntityType> DOCUMENTED_ENTITY_TYPES = EnumSet.of(EShallowEntityType.TYPE,
			EShallowEntityType.METHOD, EShallowEntityType.ATTRIBUTE);

	/** Task tags as whole words. */
	private static final Pattern TASK_TAG_PATTERN = Pattern.compile("(?i)(^|\\W)(TODO|FIXME|HACK)(\\W|$)");

	/** Words marking copyright and license notices. */
	private static final Pattern COPYRIGHT_PATTERN = Pattern.compile("(?i)copyright|\\(c\\)|\\u00A9|licen[cs]e");

	/** A line of code: ending with a semicolon or brace, or starting with a control keyword and parenthesis. */
	private static final Pattern CODE_LINE_PATTERN = Pattern
			.compile("(.*[;{}]\\s*)|(\\s*(if|for|while|switch|return|catch)\\s*\\(.*)|(\\s*#\\s*(include|define)\\b.*)");

	/** A run of separator characters, as in section comments. */
	private static final Pattern SECTION_PATTERN = Pattern.compile("([-=*#/_~+])\\1{4,}");

	/** The comment markers at the start of a line: slashes, block comment starts, stars, ABAP doc and hashes. */
	private static final Pattern LEADING_MARKER_PATTERN = Pattern.compile("^\\s*(/\\*+!?|/{2,}[!<]?|\\*+(?!/)|\"!|#+|%+|--)");

	/** The end of a block comment. */
	private static final Pattern TRAILING_MARKER_PATTERN = Pattern.compile("\\*+/\\s*$");

	/** Converts offsets of the currently analyzed element's text to lines. */
	protected LineOffsetConverter lineOffsetConverter;

	/** Returns whether comment classification supports the language. */
	public static boolean isSupportedLanguage(@Nullable ELanguage language) {
		return language != null && SUPPORTED_LANGUAGES.contains(language);
	}

	/** Returns whether comment classification supports the language given by its name (as in analysis profiles). */
	public static boolean isSupportedLanguage(@Nullable String languageName) {
		return SUPPORTED_LANGUAGES.stream().anyMatch(language -> language.name().equalsIgnoreCase(languageName));
	}

	/** Classifies and analyzes the comments of the elements. */
	public void performAnalysis(List<TokenElementInfo> elements) {
		for (TokenElementInfo element : elements) {
			lineOffsetConverter = new LineOffsetConverter(element.getText());
			analyzeElement(element, element.getRawTokens());
		}
	}

	/** Classifies the comments among the (unfiltered) tokens of the element and analyzes each. */
	protected void analyzeElement(TokenElementInfo element, List<IToken> tokens) {
		Map<Integer, ShallowEntity> entitiesByStartOffset = getDocumentableEntitiesByStartOffset(element);
		int firstCodeIndex = 0;
		while (firstCodeIndex < tokens.size() && tokens.get(firstCodeIndex).getType().isComment()) {
			firstCodeIndex++;
		}
		for (Comment comment : CommentExtractor.extractComments(tokens, element, false)) {
			ShallowEntity documentedEntity = null;
			int next = comment.getTokenIndex() + 1;
			while (next < tokens.size() && tokens.get(next).getType().isComment()) {
				next++;
			}
			if (next < tokens.size()) {
				documentedEntity = entitiesByStartOffset.get(tokens.get(next).getOffset());
			}
			analyzeComment(comment, classify(comment, documentedEntity, comment.getTokenIndex() < firstCodeIndex),
					documentedEntity);
		}
	}

	/** Returns the types, methods and attributes of the element by the offset of their first non-comment token. */
	private static Map<Integer, ShallowEntity> getDocumentableEntitiesByStartOffset(TokenElementInfo element) {
		Map<Integer, ShallowEntity> entities = new HashMap<>();
		List<ShallowEntity> rootEntities = element.getRawShallowEntities();
		if (rootEntities == null) {
			return entities;
		}
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfTypes(rootEntities,
				DOCUMENTED_ENTITY_TYPES)) {
			entity.includedTokens().stream().filter(token -> !token.getType().isComment()).findFirst()
					.ifPresent(token -> entities.putIfAbsent(token.getOffset(), entity));
		}
		return entities;
	}

	/** Returns the category of the comment. */
	private static ECommentCategory classify(Comment comment, @Nullable ShallowEntity documentedEntity,
			boolean beforeFirstCode) {
		String content = getCommentContent(comment);
		if (TASK_TAG_PATTERN.matcher(content).find()) {
			return ECommentCategory.TASK;
		}
		if (COPYRIGHT_PATTERN.matcher(content).find()) {
			return ECommentCategory.COPYRIGHT;
		}
		if (comment.getToken().getType() != ETokenType.DOCUMENTATION_COMMENT && looksLikeCode(content)) {
			return ECommentCategory.COMMENTED_CODE;
		}
		if (documentedEntity != null) {
			return ECommentCategory.INTERFACE;
		}
		if (beforeFirstCode) {
			return ECommentCategory.HEADER;
		}
		if (SECTION_PATTERN.matcher(comment.getRawCommentText()).find()) {
			return ECommentCategory.SECTION;
		}
		return ECommentCategory.INLINE;
	}

	/** Returns whether at least half of the non-empty lines of the comment content look like code. */
	private static boolean looksLikeCode(String content) {
		int lines = 0;
		int codeLines = 0;
		for (String line : content.split("\n")) {
			if (line.isBlank()) {
				continue;
			}
			lines++;
			if (CODE_LINE_PATTERN.matcher(line).matches()) {
				codeLines++;
			}
		}
		return lines > 0 && 2 * codeLines >= lines;
	}

	/**
	 * Returns the text of the comment without comment markers (e.g. {@code //}, {@code /**}, leading stars and
	 * {@code *}{@code /}), line by line, each line trimmed.
	 */
	protected static String getCommentContent(Comment comment) {
		StringBuilder content = new StringBuilder();
		for (String line : comment.getRawCommentText().split("\r?\n|\r")) {
			String stripped = TRAILING_MARKER_PATTERN.matcher(line).replaceFirst("");
			stripped = LEADING_MARKER_PATTERN.matcher(stripped).replaceFirst("").trim();
			if (!content.isEmpty()) {
				content.append('\n');
			}
			content.append(stripped);
		}
		return content.toString().strip();
	}

	/**
	 * Analyzes a comment of the current element.
	 *
	 * @param documentedEntity
	 *            the type, method or attribute directly following the comment, or null
	 */
	protected abstract void analyzeComment(Comment comment, ECommentCategory category,
			@Nullable ShallowEntity documentedEntity);
}
