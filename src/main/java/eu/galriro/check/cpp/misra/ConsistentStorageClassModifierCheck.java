/*
 * Reports names whose top-level declarations or definitions in one file disagree on whether
 * `static` is present. execute resets the shared map and passes each top-level attribute or method
 * to processEntity. Declarations are split into their comma-separated declarators, while
 * definitions are checked through their start tokens. The first occurrence of a name records its
 * entity and its `static` flag. A later occurrence with the opposite flag produces two linked
 * findings, one on each signature.
 */
package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.Pair;

/** Reports names whose top-level declarations and definitions disagree on internal ({@code static}) linkage. */
@Check(id = "cqse-consistent-storage-class-modifier",
	languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C },
	parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ConsistentStorageClassModifierCheck extends CheckImplementationBase  {

	// Holds the first occurrence of each name and whether it had `static`. Later occurrences are
	// compared only with this entry and never with each other.
	private final Map<String, Pair<ShallowEntity, Boolean>> nameToFirstOccurrenceXLinkage = new HashMap<>();

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	@Override
	public void execute() throws CheckException {
		// The map is instance state, so without this reset names from a previously checked file
		// would take part in this run.
		nameToFirstOccurrenceXLinkage.clear();
		List<ShallowEntity> topLevelEntities = context.getAbstractSyntaxTree(getCodeViewOption());
		for (ShallowEntity topLevelEntity : topLevelEntities) {
			// Only top-level entities are examined. Entities nested inside others, such as class
			// members, are never reached.
			if (topLevelEntity.getType() == EShallowEntityType.ATTRIBUTE ||
				topLevelEntity.getType() == EShallowEntityType.METHOD) {
				processEntity(topLevelEntity);
			}
		}
	}

	private void processEntity(ShallowEntity entity) throws CheckException {
		// Attributes and function declarations go through comma splitting, because one declaration
		// can introduce several names.
		if(entity.getType() == EShallowEntityType.ATTRIBUTE ||
			(entity.getType() == EShallowEntityType.METHOD && entity.getSubtype().equals("function declaration"))) {
			processSimpleDeclaration(entity);
		}
		else if(entity.getSubtype().equals("function")){
			processFunctionDefinition(entity);
		}
	}

	private void processFunctionDefinition(ShallowEntity entity) throws CheckException {
		// For a definition only its own start tokens are searched for `static`.
		checkConsistentLinkage(entity.getName(), specifyInternalLinkage(entity.ownStartTokens()), entity);
	}

	private static boolean specifyInternalLinkage(List<IToken> tokens) {
		return TokenStreamUtils.contains(tokens, ETokenType.STATIC);
	}

	/** If either one of the declarations specifies internal linkage
	 *  but the other one does not, there is a violation of the
	 *  check. */
	private void processSimpleDeclaration(ShallowEntity entity) throws CheckException {
		// Splits at commas outside parentheses, braces and angle brackets. For `static int a, b =
		// f(1, 2)` this gives the parts `static int a` and `b = f(1, 2)`, and the comma inside the
		// call does not split.
		List<List<IToken>> initializerDeclaratorList = TokenStreamUtils.splitWithNesting(
			entity.ownStartTokens(), ETokenType.COMMA, List.of(ETokenType.LPAREN, ETokenType.LBRACE, ETokenType.LT),
			List.of(ETokenType.RPAREN, ETokenType.RBRACE, ETokenType.GT));

		// The specifiers live only in the first part, so a `static` found there applies to every
		// declarator in the list.
		List<IToken> declaratorSpecifierSequence = initializerDeclaratorList.get(0);
		boolean internalLinkage = specifyInternalLinkage(declaratorSpecifierSequence);
		checkConsistentLinkage(entity.getName(), internalLinkage, entity);

		for (List<IToken> iTokenList : initializerDeclaratorList.subList(1, initializerDeclaratorList.size())) {
			// Each later part is named by its first identifier token. A part without any
			// identifier is skipped.
			int index = TokenStreamUtils.firstTokenMatching(iTokenList, ETokenType.IDENTIFIER);
			if (index != -1) {
				String name = iTokenList.get(index).getText();
				checkConsistentLinkage(name, internalLinkage, entity);
			}
		}
	}

	private void checkConsistentLinkage(String name, boolean internalLinkage, ShallowEntity entity) {
		if(nameToFirstOccurrenceXLinkage.containsKey(name)) {
			Pair<ShallowEntity, Boolean> entityIsInternalPair = nameToFirstOccurrenceXLinkage.get(name);
			// The first entry is never replaced. If `static void f();` is followed by `void f()
			// {}` the flags differ and findings are made, and a third occurrence is again compared
			// with the first one.
			if(!entityIsInternalPair.getSecond().equals(internalLinkage)) {
				createConflictingLinkageFindings(name, entityIsInternalPair.getFirst(), entity);
			}
		}
		else {
			nameToFirstOccurrenceXLinkage.put(name, new Pair<>(entity, internalLinkage));
		}
	}

	private void createConflictingLinkageFindings(
		String name, ShallowEntity firstEntity, ShallowEntity conflictingEntity) {
		List<TextRegionLocation> signatureLocations = new ArrayList<>();
		// A location that forTokens cannot build is left out, so fewer than two findings may end
		// up linked.
		for (ShallowEntity entity : List.of(firstEntity, conflictingEntity)) {
			buildLocation().forTokens(signatureTokens(entity)).ifPresent(signatureLocations::add);
		}
		createFindingsAndLinkAsSiblings("`" + name + "` has conflicting linkage declarations", signatureLocations, null);
	}

	// For definitions the trailing brace tokens are stripped, so the finding covers the signature
	// only. For example, `void f ( ) {` becomes `void f ( )`.
	private static List<IToken> signatureTokens(ShallowEntity entity) {
		List<IToken> tokens = new ArrayList<>(entity.ownStartTokens());
		boolean isFunctionDefinition = entity.getType() == EShallowEntityType.METHOD && "function".equals(entity.getSubtype());
		if (!isFunctionDefinition) {
			return tokens;
		}

		// Removes any run of trailing LBRACE or RBRACE tokens and stops at the first other token
		// or when the list is empty.
		while (!tokens.isEmpty()) {
			ETokenType lastType = tokens.get(tokens.size() - 1).getType();
			if (lastType != ETokenType.LBRACE && lastType != ETokenType.RBRACE) {
				break;
			}
			tokens.remove(tokens.size() - 1);
		}
		return tokens;
	}
}
