package org.solmerio.engine.index.analysis.comments;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.text.comments.Comment;

import com.melnevo.index.comment_analysis.identifier.CompoundBreaker;
import com.melnevo.index.comment_analysis.identifier.EStemmer;
import com.melnevo.index.comment_analysis.identifier.EStopWords;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Base class of the analyses that compare an interface comment with the name of the entity it documents: the words
 * of the comment's headline and of the name are stemmed, stop words left out, and their overlap is the coherence.
 */
public abstract class InterfaceCommentCoherenceAnalysisBase extends CommentFindingAnalysisBase {

	/** Inline tags with a value, e.g. <code>{&#64;link Foo}</code>: the value is kept. */
	private static final Pattern INLINE_TAG_PATTERN = Pattern.compile("\\{@\\w+\\s*([^}]*)}");

	/** Markup elements (e.g. {@code <summary>}) and block tags (e.g. {@code @param}) with the rest of their line. */
	private static final Pattern MARKUP_PATTERN = Pattern.compile("</?\\w+[^>]*>|(^|\\n)\\s*@\\w+[^\\n]*");

	/** The end of a sentence. */
	private static final Pattern SENTENCE_END_PATTERN = Pattern.compile("[.!?](\\s|$)|\\n\\s*\\n");

	/** A word. */
	private static final Pattern WORD_PATTERN = Pattern.compile("[\\p{L}\\p{N}]+");

	/** The stemmed words of the name of the documented entity. */
	private final Set<String> identifierWords = new HashSet<>();

	/** Constructor. */
	protected InterfaceCommentCoherenceAnalysisBase(String findingGroup) {
		super(findingGroup);
	}

	@Override
	protected void analyzeComment(Comment comment, ECommentCategory category,
			@Nullable ShallowEntity documentedEntity) {
		if (category != ECommentCategory.INTERFACE || documentedEntity == null
				|| documentedEntity.getName() == null) {
			return;
		}
		identifierWords.clear();
		for (String word : CompoundBreaker.breakCompound(documentedEntity.getName(), true)) {
			identifierWords.add(EStemmer.ENGLISH.stem(word));
		}
		analyzeCoherence(comment);
	}

	/**
	 * Returns the headline of the comment: its content up to the end of the first sentence.
	 *
	 * @param removeMarkup
	 *            whether markup elements and tags are removed first (inline tags keep their value)
	 */
	protected static String getCommentHeadline(Comment comment, boolean removeMarkup) {
		String content = getCommentContent(comment);
		if (removeMarkup) {
			content = INLINE_TAG_PATTERN.matcher(content).replaceAll("$1");
			content = MARKUP_PATTERN.matcher(content).replaceAll(" ");
		}
		content = content.strip();
		Matcher matcher = SENTENCE_END_PATTERN.matcher(content);
		if (matcher.find()) {
			content = content.substring(0, matcher.start());
		}
		return content.strip();
	}

	/**
	 * Returns the share (0 to 1) of the headline's words (stemmed, without stop words) that also occur in the name of
	 * the documented entity; 0 if the headline has no such words.
	 */
	protected double getCoherenceCoefficient(String headline) {
		List<String> words = getRelevantWords(headline);
		if (words.isEmpty()) {
			return 0;
		}
		return words.stream().filter(identifierWords::contains).count() / (double) words.size();
	}

	/** Returns the stemmed words of the text, without stop words. */
	protected static List<String> getRelevantWords(String text) {
		return WORD_PATTERN.matcher(text).results().map(result -> result.group().toLowerCase(Locale.ROOT))
				.filter(word -> !EStopWords.isFilteredText(word)).map(EStemmer.ENGLISH::stem).toList();
	}

	/** Analyzes an interface comment; the coherence refers to the entity it documents. */
	protected abstract void analyzeCoherence(Comment comment);
}
