/*
 * Reports ABAP methods whose ABAP Doc block disagrees with their declared parameters. A
 * documentation comment starting with "!" is grouped with the documentation comment tokens that
 * directly follow it, and the block is tied to the syntax tree entity containing the first token
 * after it. Only method declarations go on: the block is rescanned as ABAP Doc, and its
 * `@parameter` names are compared case-insensitively with the importing, exporting and changing
 * parameters plus the RETURNING value. Each mismatch, in either direction, becomes a finding
 * spanning the whole comment.
 */
package eu.galriro.check.abap;

import eu.galriro.check.base.CommentCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageProperties;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

@Check(id = "cqse-incorrect-abap-doc-check", languages = { ELanguage.ABAP }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class IncorrectAbapDocCheck extends CommentCheckBase {

	private static final Set<ETokenType> DOCUMENTED_PARAMETER_KINDS = Set.of(ETokenType.IMPORTING, ETokenType.EXPORTING,
			ETokenType.CHANGING);

	// Holds every token of each block already grouped, so a continuation line of a block is not
	// treated as the start of a new one; it is shared across all processComment calls of one run.
	private final Set<IToken> processedComments = new HashSet<>();

	@Override
	public void execute() throws CheckException {
		// Emptied per run so tokens remembered from an earlier execution cannot suppress blocks.
		processedComments.clear();

		super.execute();
	}

	@Override
	protected void processComment(IToken firstAbapDocLine, int startLine, int endLine) throws CheckException {

		// The length test guards charAt(1); a second character of "!" marks an ABAP Doc line such
		// as `"! text`.
		if (firstAbapDocLine.getText().length() < 2 ||
				firstAbapDocLine.getType() != ETokenType.DOCUMENTATION_COMMENT ||
				firstAbapDocLine.getText().charAt(1) != '!' || processedComments.contains(firstAbapDocLine)) {
			return;
		}

		List<IToken> allTokens = context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED);
		List<IToken> commentTokens = new ArrayList<>();
		ShallowEntity commentedEntity = getCommentedEntity(firstAbapDocLine, allTokens, commentTokens)
				.orElse(null);

		// Blocks that run to the end of the token list, or that precede anything other than a
		// method declaration, yield no findings.
		if (commentedEntity == null || !commentedEntity.getSubtype().equals("method declaration")) {
			return;
		}

		// re-scan the comment as AbapDoc tokens
		String commentText = commentTokens.stream().map(IToken::getText)
				.collect(Collectors.joining(System.lineSeparator()));
		// The language's comment-content extraction strips the comment syntax from the joined
		// lines before they are scanned as ABAPDOC tokens, where tags become separate tokens.
		List<IToken> abapDocTokens = ScannerUtils.getTokens(
				LanguageProperties.of(context.getLanguage()).getCommentContent(commentText),
				ELanguage.ABAPDOC,
				context.getUniformPath());

		checkComment(abapDocTokens, commentedEntity, commentTokens);

	}

	private void checkComment(List<IToken> abapDocTokens, ShallowEntity relatedEntity,
			List<IToken> entireComment) {

		Set<String> abapDocParameters = findAbapDocParameters(abapDocTokens);
		Set<String> declaredParameters = findDeclaredParameters(relatedEntity);

		makeFindings(abapDocParameters, declaredParameters, entireComment);
	}

	private void makeFindings(Set<String> abapDocParameters, Set<String> declaredParameters,
			List<IToken> entireComment) {
		// Tag names with no matching declared parameter are reported as obsolete.
		for (String parameter : abapDocParameters) {
			if (!declaredParameters.contains(parameter)) {
				buildFinding("Obsolete AbapDoc Tag: `@parameter %s`".formatted(parameter),
						buildLocation().forTokens(entireComment))
						.createAndStore();
			}
		}
		// Declared parameters without a tag are reported as missing.
		for (String declaredParameterName : declaredParameters) {
			if (!abapDocParameters.contains(declaredParameterName)) {
				buildFinding("Missing AbapDoc Tag for parameter: `%s`".formatted(declaredParameterName),
						buildLocation()
								.forTokens(entireComment))
						.createAndStore();
			}
		}
	}

	private static Set<String> findDeclaredParameters(ShallowEntity entity) {
		List<TypedVariable> parameters = LanguageFeatureParser.ABAP
				.getTypeInfoForMethodParameters(entity, entity.includedTokens());
		// The case-insensitive order makes `IV_X` and `iv_x` the same entry, matching ABAP's
		// case-insensitive names.
		Set<String> declaredParameters = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

		for (TypedVariable variable : parameters) {
			// A parameter counts if it carries any of the three modifiers in
			// DOCUMENTED_PARAMETER_KINDS.
			if (DOCUMENTED_PARAMETER_KINDS.stream().anyMatch(variable::hasModifier)) {
				declaredParameters.add(variable.getVariableName());
			}
		}

		// The RETURNING value is also expected to have a `@parameter` tag.
		findReturnValue(entity).ifPresent(declaredParameters::add);

		return declaredParameters;
	}

	private static Set<String> findAbapDocParameters(List<IToken> commentTokens) {
		Set<String> abapDocParameters = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		// The token right after a `@parameter` tag is taken as the name; stopping at size minus
		// one means a tag that is the last token is ignored.
		for (int i = 0; i + 1 < commentTokens.size(); i++) {
			if (commentTokens.get(i).getType() == ETokenType.ABAPDOC_TAG &&
					commentTokens.get(i).getText().equals("@parameter")) {
				abapDocParameters.add(commentTokens.get(i + 1).getText());
			}
		}
		return abapDocParameters;
	}

	private static Optional<String> findReturnValue(ShallowEntity entity) {
		List<IToken> declarationTokens = entity.includedTokens();
		// matches "RETURNING VALUE(X)"
		for (int matchIndex : TokenStreamUtils.firstTokenOfTypeSequences(
				declarationTokens, 0,
				ETokenType.RETURNING, ETokenType.VALUE, ETokenType.LPAREN)) {
			// The match index points at RETURNING, so adding 3 skips VALUE and "(": for `RETURNING
			// VALUE ( rv_x )` starting at 10, the name is read from index 13.
			if (matchIndex + 3 < declarationTokens.size()) {
				return Optional.of(declarationTokens.get(matchIndex + 3).getText());
			}
		}
		return Optional.empty();
	}

	private Optional<ShallowEntity> getCommentedEntity(IToken commentToken,
			List<IToken> filteredPreprocessedTokens, List<IToken> commentTokens)
			throws CheckException {
		int indexOfEnd = filteredPreprocessedTokens.size();
		// Collects consecutive documentation comments from the starting token, marking each as
		// processed; the first other token ends the block.
		for (int i = filteredPreprocessedTokens.indexOf(commentToken); i < filteredPreprocessedTokens.size(); ++i) {
			if (filteredPreprocessedTokens.get(i).getType() != ETokenType.DOCUMENTATION_COMMENT) {
				indexOfEnd = i;
				break;
			}
			commentTokens.add(filteredPreprocessedTokens.get(i));
			processedComments.add(filteredPreprocessedTokens.get(i));
		}
		if (indexOfEnd == filteredPreprocessedTokens.size()) {
			return Optional.empty();
		}

		// This first token after the block is what locates the commented entity.
		IToken nextToken = filteredPreprocessedTokens.get(indexOfEnd);
		return ShallowEntityTraversalUtils.findContainingEntityDepthFirst(nextToken,
				context.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED));
	}
}
