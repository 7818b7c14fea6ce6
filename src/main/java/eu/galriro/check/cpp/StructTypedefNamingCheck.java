package eu.galriro.check.cpp;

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
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * This check verifies the correct naming of struct typedefs.
 * Currently we check the following rules:
 * - A struct typedef of the form: typedef struct tagFoo {...} Foo; must comply with the following rules:
 * 	1. The struct name starts with `tag`
 * 	2. The struct name continues after the `tag` prefix
 * 	3. The alias (`Foo`), if present, is the struct name without the `tag` prefix
 */

@Check(
		id = "cqse-cpp-struct-typedef-naming", 
		languages = {ELanguage.CPP, ELanguage.C, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.CPP_MS_CLI},
		parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class StructTypedefNamingCheck extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Only TYPE entities with subtype "typedef" are collected, from the preprocessed view so
		// that macro-produced typedefs are included.
		List<ShallowEntity> typedefs = ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				EnumSet.of(EShallowEntityType.TYPE),
				Set.of("typedef"));

		for (ShallowEntity typedef : typedefs) {
			processEntity(typedef);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/** Checks if the given `typedef` of a struct matches the naming rules. */
	private void processEntity(ShallowEntity entity) {
		UnmodifiableList<ShallowEntity> children = entity.getChildren();
		// Typedefs of unions, enums or several nested types are skipped; only a single struct
		// child is checked.
		if (children.size() != 1 || children.get(0).getType() != EShallowEntityType.TYPE
				|| !children.get(0).getSubtype().equals("struct")) {
			// we are only interested in struct typedefs, if there is exactly one subentity of type `TYPE`
			// whose subtype is "struct", then we have found a struct typedef
			return;
		}

		// Extract the name of the struct to be used for subsequent checks
		Optional<IToken> structNameToken = extractStructNameToken(children.get(0));
		// Anonymous structs, as in "typedef struct {...} Foo;", have no struct name and are not
		// checked.
		if (structNameToken.isEmpty()) {
			return;
		}
		String structTypeName = structNameToken.get().getText();

		// Check that struct type names start with `tag`
		if (!structTypeName.startsWith("tag")) {
			buildFinding("Struct type name " + MarkupUtils.escapeMarkdownRelevantSymbols(structTypeName)
					+ " should start with \"tag\" prefix.", buildLocation().forToken(structNameToken.get()))
							.createAndStore();
			// Returning here keeps a missing "tag" prefix from also yielding alias findings.
			return;
		}

		// Check that struct names continue after the `tag` prefix
		String expectedAliasName = structTypeName.substring(3);
		if (expectedAliasName.isEmpty()) {
			buildFinding("Struct type name " + MarkupUtils.escapeMarkdownRelevantSymbols(structTypeName)
					+ " should continue with upper camel case after \"tag\" prefix.",
					buildLocation().forToken(structNameToken.get())).createAndStore();
			return;
		}

		// If the alias name exists, check that it equals the struct name without the `tag` prefix
		// By looking up the alias token at the end of `typedef` in the AST above
		// we ascertain that every `typedef... foo_t;`
		// can be referenced with `foo_t` as all invalid typedef entities are
		// already filtered out by the grammar
		Optional<IToken> aliasToken = getAliasToken(entity);
		// A typedef without an alias passes; a mismatch is reported at the struct name token
		// rather than at the alias.
		if (aliasToken.isPresent() && !aliasToken.get().getText().equals(expectedAliasName)) {

			buildFinding(MarkupUtils.escapeMarkdownRelevantSymbols("Struct type alias " + aliasToken.get().getText()
					+ " should be " + expectedAliasName + "."), buildLocation().forToken(structNameToken.get()))
							.createAndStore();
		}
	}

	/**
	 * If 'structEntity' has the form `struct identifier {` (as in `typedef struct identifier {...} `),
	 * the method returns the identifier at index 1.
	 * Otherwise, it returns an empty Optional.
	 */
	private static Optional<IToken> extractStructNameToken(ShallowEntity structEntity) {
		UnmodifiableList<IToken> structStartTokens = structEntity.ownStartTokens();
		if (TokenStreamUtils.hasTokenTypeSequence(structStartTokens, 0, ETokenType.STRUCT, ETokenType.IDENTIFIER,
				ETokenType.LBRACE)) {
			// Index 1 is the identifier in the STRUCT IDENTIFIER LBRACE sequence just matched.
			return Optional.of(structStartTokens.get(1));
		}
		return Optional.empty();
	}

	/**
	 * Returns the alias name token of the `typedef`, if there is one.
	 * The alias name is the first of the end tokens before the semicolon of the shallow entity,
	 * an example would be `Alias`in 'struct {...} Alias;'.
	 */
	private static Optional<IToken> getAliasToken(ShallowEntity entity) {
		// After the trailing semicolon is removed, only a leading identifier is taken, so a
		// pointer alias such as "*PFoo" yields no alias and is not compared.
		List<IToken> typedefEndTokens = TokenStreamUtils.removeAtEnd(entity.ownEndTokens(), ETokenType.SEMICOLON);
		if (!TokenStreamUtils.startsWith(typedefEndTokens, ETokenType.IDENTIFIER)) {
			return Optional.empty();
		}
		return Optional.of(typedefEndTokens.get(0));
	}

}
