/*
 * Reports comment classification as supported when at least one given language is supported by
 * CommentClassificationAnalysisBase; an empty set yields false.
 */
package com.melnevo.index.comment_analysis;

import com.melnevo.migration.spi.ICommentClassificationSupportProvider;

import org.solmerio.engine.index.analysis.comments.CommentClassificationAnalysisBase;

import java.util.Set;

public class CommentClassificationSupportProvider implements ICommentClassificationSupportProvider {

	@Override
	public boolean isCommentClassificationSupported(Set<String> languages) {
		return languages.stream().anyMatch(CommentClassificationAnalysisBase::isSupportedLanguage);
	}
}
