package com.melnevo.service.search.result;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.region.LineBasedRegion;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;

/**
 * A hit in the content or in the path of a file. The result of a content hit shows the lines of the hits with one
 * line of context before and after.
 */
public class CodeSearchHit extends SearchHitBase {

	/** The number of context lines shown before and after the hit lines. */
	private static final int CONTEXT_LINES = 1;

	private final TokenElementIndex tokenElementIndex;

	/** Constructor. */
	public CodeSearchHit(SearchSource source, List<SearchToken> tokens, PublicProjectId project,
			TokenElementIndex tokenElementIndex) {
		super(source, tokens, project);
		this.tokenElementIndex = tokenElementIndex;
	}

	@Override
	public @Nullable SearchResult createSearchResult() throws StorageException {
		String path = source.getSourceName();
		TokenElementInfo element = tokenElementIndex.getTokenElement(path);
		if (element == null) {
			return null;
		}
		MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider("", project, null);
		if (source.getSourceType() == ESearchTokenSourceType.PATH) {
			SearchResult result = new SearchResult(path, linkProvider.createLinkToFile(path, new LineBasedRegion(1, 1)),
					project, null);
			getHitLocations().forEach(result::addHit);
			return result;
		}

		String text = element.getText();
		int firstLine = lineOfOffset(text, tokens.getFirst().getOffset());
		int lastLine = lineOfOffset(text, tokens.getLast().getOffset());
		int snippetFirstLine = Math.max(1, firstLine - CONTEXT_LINES);
		int snippetStart = offsetOfLine(text, snippetFirstLine);
		int snippetEnd = offsetOfLine(text, lastLine + CONTEXT_LINES + 1);

		SearchResult result = new SearchResult(path,
				linkProvider.createLinkToFile(path, new LineBasedRegion(firstLine, lastLine)), project, firstLine);
		CodeResultInfo info = new CodeResultInfo(text.substring(snippetStart, snippetEnd), snippetFirstLine,
				snippetStart);
		for (SearchToken token : tokens) {
			info.tokens.add(lineOfOffset(text, token.getOffset()));
		}
		result.addInfo(info);
		getHitLocations().forEach(result::addHit);
		return result;
	}

	/** Returns the (1-based) line of the offset in the text. */
	private static int lineOfOffset(String text, int offset) {
		int line = 1;
		for (int i = 0; i < Math.min(offset, text.length()); i++) {
			if (text.charAt(i) == '\n') {
				line++;
			}
		}
		return line;
	}

	/** Returns the offset at which the (1-based) line starts, or the text length if the text has fewer lines. */
	private static int offsetOfLine(String text, int line) {
		int currentLine = 1;
		for (int i = 0; i < text.length(); i++) {
			if (currentLine == line) {
				return i;
			}
			if (text.charAt(i) == '\n') {
				currentLine++;
			}
		}
		return text.length();
	}
}
