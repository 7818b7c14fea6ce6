package org.solmerio.engine.index.analysis.comments;

import java.util.Locale;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Creates a finding for each selected entity without interface comment, located at the entity's first line. */
public class CommentCompletenessFindingsAnalyzer extends CommentCompletenessAnalyzerBase {

	/** The category of the findings. */
	private static final String FINDING_CATEGORY = "Comments";

	/** The group of the findings. */
	private static final String FINDING_GROUP = "Missing Interface Comment";

	/** The findings by uniform path. */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** Constructor. */
	public CommentCompletenessFindingsAnalyzer(boolean requireDocComment, String entitySelectionExpression,
			boolean allowCommentInside) {
		super(requireDocComment, entitySelectionExpression, allowCommentInside);
	}

	@Override
	protected void analyzeSelectedEntity(ShallowEntity entity, TokenElementInfo element, boolean isCommented) {
		if (isCommented) {
			return;
		}
		IToken first = entity.includedTokens().getFirst();
		int line = first.getLineNumber() + 1;
		String uniformPath = element.getUniformPath();
		String name = entity.getName();
		if (name == null) {
			name = entity.getSubtype();
		}
		findings.add(uniformPath, new IndexFinding(FINDING_GROUP, FINDING_CATEGORY,
				"Interface comment missing for " + entity.getType().name().toLowerCase(Locale.ROOT) + " " + name,
				new TextRegionLocation(uniformPath, first.getOffset(), first.getEndOffset(), line, line)));
	}

	/** Returns the findings by uniform path. */
	public ListMap<String, IndexFinding> getFindings() {
		return findings;
	}
}
