package com.melnevo.index.search;

import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.AnalysisStep;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.wia.MelnevoIssue;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;

/**
 * Extracts the search tokens (words) of changed files (their paths and contents), issues and commit messages and
 * stores them in the {@link CodeSearchIndex}. Of the source code, only comments, literals and method names are
 * searchable unless all tokens are indexed.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CodeSearchSynchronizer extends ChangeProcessorAnalysisStep {

	/** Matches the words of a text. */
	public static final Pattern TOKENIZATION_PATTERN = Pattern.compile("[\\p{L}\\p{N}_]+");

	/**
	 * The ABAP and PL/SQL keywords after which a method, function (module) or procedure is declared or implemented
	 * (without parentheses after its name).
	 */
	private static final Set<ETokenType> PROCEDURE_KEYWORDS = EnumSet.of(ETokenType.METHOD, ETokenType.METHODS,
			ETokenType.CLASS_METHODS, ETokenType.FUNCTION, ETokenType.PROCEDURE);

	/** Whether all tokens of the source code are indexed (not only comments, literals and method names). */
	@StepParameter(value = "index-all-tokens", optional = true)
	private boolean indexAllTokens = false;

	@DeltaSource.Named(index = TokenElementIndex.class, name = "content")
	private KeyDelta contentDelta;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex contentIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private IssueIndex issueIndex;

	@DeltaSource(RepositoryLogIndex.class)
	private KeyDelta repositoryLogDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogIndex repositoryLogIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CodeSearchIndex codeSearchIndex;

	@Override
	public void execute() throws StorageException {
		synchronizeFiles();
		synchronizeIssues();
		synchronizeCommits();
	}

	/** Updates the tokens of the paths and contents of the changed files. */
	private void synchronizeFiles() throws StorageException {
		List<String> deletedPaths = contentDelta.getDeletedKeysAsStrings();
		codeSearchIndex.removeSources(ESearchTokenSourceType.CODE, deletedPaths);
		codeSearchIndex.removeSources(ESearchTokenSourceType.PATH, deletedPaths);
		List<SearchToken> tokens = new ArrayList<>();
		for (TokenElementInfo element : contentIndex.getTokenElements(contentDelta.getAddedOrChangedKeysAsStrings())) {
			if (element == null) {
				continue;
			}
			String path = element.getUniformPath();
			tokenize(path, 0, ESearchTokenSourceType.PATH, path, SearchToken.HIGH_SIGNIFICANCE, tokens);
			extractCodeTokens(element, tokens);
		}
		codeSearchIndex.storeTokens(tokens);
	}

	/** Adds the searchable tokens of the source code of the element. */
	private void extractCodeTokens(TokenElementInfo element, List<SearchToken> tokens) {
		String path = element.getUniformPath();
		List<IToken> codeTokens = element.getRawTokens();
		// whether the tokens are in an ABAP METHODS statement, which may declare several methods after ":" and ","
		boolean inMethodsStatement = false;
		for (int i = 0; i < codeTokens.size(); i++) {
			IToken token = codeTokens.get(i);
			ETokenType.ETokenClass tokenClass = token.getType().getTokenClass();
			inMethodsStatement = token.getType() != ETokenType.DOT && (inMethodsStatement
					|| token.getType() == ETokenType.METHODS || token.getType() == ETokenType.CLASS_METHODS);
			if (tokenClass == ETokenType.ETokenClass.COMMENT || tokenClass == ETokenType.ETokenClass.LITERAL) {
				tokenize(token.getText(), token.getOffset(), ESearchTokenSourceType.CODE, path,
						SearchToken.LOW_SIGNIFICANCE, tokens);
			} else if (tokenClass == ETokenType.ETokenClass.IDENTIFIER && (i + 1 < codeTokens.size()
					&& codeTokens.get(i + 1).getType() == ETokenType.LPAREN || isObjectiveCMethodName(codeTokens, i))
					|| isDeclaredProcedureName(codeTokens, i, inMethodsStatement)) {
				tokens.add(new SearchToken(token.getText(), ESearchTokenSourceType.CODE, path, token.getOffset(),
						SearchToken.HIGH_SIGNIFICANCE));
			} else if (indexAllTokens && tokenClass == ETokenType.ETokenClass.IDENTIFIER) {
				tokens.add(new SearchToken(token.getText(), ESearchTokenSourceType.CODE, path, token.getOffset(),
						SearchToken.MEDIUM_SIGNIFICANCE));
			} else if (indexAllTokens && tokenClass == ETokenType.ETokenClass.KEYWORD) {
				tokens.add(new SearchToken(token.getText(), ESearchTokenSourceType.CODE, path, token.getOffset(),
						SearchToken.LOW_SIGNIFICANCE));
			}
		}
	}

	/**
	 * Returns whether the token at the index is the name an ABAP or PL/SQL method, function (module) or procedure is
	 * declared or implemented with: a name (which may be a keyword in ABAP) after its keyword, after ":" or "," in a
	 * METHODS statement, or after the "~" of an interface method ({@code METHOD zif_a~name.}), whose interface is none.
	 */
	private static boolean isDeclaredProcedureName(List<IToken> tokens, int index, boolean inMethodsStatement) {
		IToken token = tokens.get(index);
		ETokenType.ETokenClass tokenClass = token.getType().getTokenClass();
		boolean abap = LanguageGroups.SAP_LANGUAGES.contains(token.getLanguage());
		if (!abap && token.getLanguage() != ELanguage.PLSQL || tokenClass != ETokenType.ETokenClass.IDENTIFIER
				&& (tokenClass != ETokenType.ETokenClass.KEYWORD || !abap) || index == 0
				|| index + 1 < tokens.size() && tokens.get(index + 1).getType() == ETokenType.TILDE) {
			return false;
		}
		ETokenType previous = tokens.get(index - 1).getType();
		return PROCEDURE_KEYWORDS.contains(previous) || inMethodsStatement
				&& (previous == ETokenType.COLON || previous == ETokenType.COMMA) || previous == ETokenType.TILDE
						&& index > 2 && PROCEDURE_KEYWORDS.contains(tokens.get(index - 3).getType());
	}

	/**
	 * Returns whether the identifier at the index names an Objective-C method in its declaration or implementation,
	 * e.g. {@code - (void)name;} or {@code + (id)name:(int)value}: it follows the parenthesized return type after a
	 * "-" or "+" that starts its line.
	 */
	private static boolean isObjectiveCMethodName(List<IToken> tokens, int index) {
		if (!LanguageGroups.OBJECTIVE_C_AND_OBJECTIVE_CPP.contains(tokens.get(index).getLanguage()) || index == 0
				|| tokens.get(index - 1).getType() != ETokenType.RPAREN) {
			return false;
		}
		int open = index - 1;
		for (int depth = 0; open >= 0; open--) {
			depth += tokens.get(open).getType() == ETokenType.RPAREN ? 1
					: tokens.get(open).getType() == ETokenType.LPAREN ? -1 : 0;
			if (depth == 0) {
				break;
			}
		}
		if (open < 1) {
			return false;
		}
		IToken sign = tokens.get(open - 1);
		return (sign.getType() == ETokenType.MINUS || sign.getType() == ETokenType.PLUS)
				&& (open == 1 || tokens.get(open - 2).getLineNumber() < sign.getLineNumber());
	}

	/**
	 * Updates the tokens of the issues if the issue index changed after the previously analyzed commit (the issue
	 * index tracks only the time of its last change, so all issues are tokenized anew then). The text of an issue is
	 * its subject, a line break and its description, so offsets beyond the subject belong to the description.
	 */
	private void synchronizeIssues() throws StorageException {
		ParentedCommitDescriptor commit = getParentedSchedulingCommit();
		long lastIssueChange = issueIndex.getLastChangeTimestamp().orElse(Long.MIN_VALUE);
		if (!commit.isStartCommit() && lastIssueChange <= commit.getFirstParentCommit().getTimestamp()) {
			return;
		}
		List<SearchToken> tokens = new ArrayList<>();
		for (MelnevoIssue issue : issueIndex.getAllIssues()) {
			String id = issue.getId().getInternalId();
			String subject = StringUtils.emptyIfNull(issue.getSubject());
			tokenize(subject, 0, ESearchTokenSourceType.ISSUE, id, SearchToken.HIGH_SIGNIFICANCE, tokens);
			tokenize(StringUtils.emptyIfNull(issue.getDescription()), subject.length() + 1,
					ESearchTokenSourceType.ISSUE, id, SearchToken.LOW_SIGNIFICANCE, tokens);
		}
		codeSearchIndex.storeTokens(tokens);
	}

	/** Adds the tokens of the messages of the new commits. */
	private void synchronizeCommits() throws StorageException {
		List<CommitDescriptor> commits = CommitAssociationIndexBase.deltaToCommits(repositoryLogDelta);
		if (commits.isEmpty()) {
			return;
		}
		List<SearchToken> tokens = new ArrayList<>();
		for (RepositoryLogEntryAggregate entry : repositoryLogIndex.getEntries(commits)) {
			if (entry != null && entry.getMessage() != null) {
				tokenize(entry.getMessage(), 0, ESearchTokenSourceType.COMMIT,
						entry.getCommit().toServiceCallFormat(), SearchToken.LOW_SIGNIFICANCE, tokens);
			}
		}
		codeSearchIndex.storeTokens(tokens);
	}

	/** Adds a token for each word of the text, which starts at the given offset of the source. */
	private static void tokenize(String text, int textOffset, ESearchTokenSourceType sourceType, String sourceName,
			int significance, List<SearchToken> tokens) {
		Matcher matcher = TOKENIZATION_PATTERN.matcher(text);
		while (matcher.find()) {
			tokens.add(new SearchToken(matcher.group(), sourceType, sourceName, textOffset + matcher.start(),
					significance));
		}
	}
}
