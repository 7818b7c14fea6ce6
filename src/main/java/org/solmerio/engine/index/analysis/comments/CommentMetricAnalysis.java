package org.solmerio.engine.index.analysis.comments;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.text.comments.Comment;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Counts the characters of comments (per comment category) and of code of elements. Only characters other than
 * whitespace count, and for comments only their content (without comment markers). The counts are metric values by
 * partition: {@value #COMMENT_CHARS_PARTITION}, {@value #CODE_CHARS_PARTITION} and one partition per comment
 * category.
 */
public class CommentMetricAnalysis extends CommentClassificationAnalysisBase {

	/** The partition holding the characters of all comments. */
	public static final String COMMENT_CHARS_PARTITION = "comment-chars";

	/** The partition holding the characters of code. */
	public static final String CODE_CHARS_PARTITION = "code-chars";

	/** The partitions holding the characters of the comments of each category. */
	private static final Map<ECommentCategory, String> CATEGORY_PARTITIONS = new EnumMap<>(ECommentCategory.class);

	static {
		CATEGORY_PARTITIONS.put(ECommentCategory.COPYRIGHT, "comment-copyright-chars");
		CATEGORY_PARTITIONS.put(ECommentCategory.HEADER, "comment-header-chars");
		CATEGORY_PARTITIONS.put(ECommentCategory.INTERFACE, "comment-interface-chars");
		CATEGORY_PARTITIONS.put(ECommentCategory.INLINE, "comment-inline-chars");
		CATEGORY_PARTITIONS.put(ECommentCategory.SECTION, "comment-section-chars");
		CATEGORY_PARTITIONS.put(ECommentCategory.TASK, "comment-task-chars");
		CATEGORY_PARTITIONS.put(ECommentCategory.COMMENTED_CODE, "commented-code-chars");
	}

	/** The metric values by partition. */
	private final Map<String, PairList<String, Serializable>> metricValues = new HashMap<>();

	/** The character counts of the current element by partition. */
	private final Map<String, Double> currentCounts = new HashMap<>();

	/** Constructor. */
	public CommentMetricAnalysis() {
		metricValues.put(COMMENT_CHARS_PARTITION, new PairList<>());
		metricValues.put(CODE_CHARS_PARTITION, new PairList<>());
		CATEGORY_PARTITIONS.values().forEach(partition -> metricValues.put(partition, new PairList<>()));
	}

	@Override
	protected void analyzeElement(TokenElementInfo element, List<IToken> tokens) {
		currentCounts.clear();
		metricValues.keySet().forEach(partition -> currentCounts.put(partition, 0.0));
		for (IToken token : tokens) {
			if (!token.getType().isComment()) {
				count(CODE_CHARS_PARTITION, token.getText());
			}
		}
		super.analyzeElement(element, tokens);
		currentCounts.forEach((partition, count) -> metricValues.get(partition).add(element.getUniformPath(), count));
	}

	@Override
	protected void analyzeComment(Comment comment, ECommentCategory category,
			@Nullable ShallowEntity documentedEntity) {
		String content = getCommentContent(comment);
		count(COMMENT_CHARS_PARTITION, content);
		count(CATEGORY_PARTITIONS.get(category), content);
	}

	/** Adds the number of non-whitespace characters of the text to the count of the partition. */
	private void count(String partition, String text) {
		long characters = text.chars().filter(character -> !Character.isWhitespace(character)).count();
		currentCounts.merge(partition, (double) characters, Double::sum);
	}

	/** Returns the metric values (by uniform path) by partition. */
	public Map<String, PairList<String, Serializable>> getMetricValues() {
		return metricValues;
	}
}
