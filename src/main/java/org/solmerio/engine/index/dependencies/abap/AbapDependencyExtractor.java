package org.solmerio.engine.index.dependencies.abap;

import eu.galriro.check.abap.OpenSqlWriteStatement;
import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ITypeResolution;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.abap.ParsedAbapElementPath;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Extracts dependencies from ABAP source code to other programs.
 */
public class AbapDependencyExtractor extends DependencyExtractorBase {

	/** The logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Pattern for finding include statements */
	private static final TokenTypePattern INCLUDE_PATTERN = new TokenTypePattern("<INCLUDE><IDENTIFIER>(<IF><FOUND>)?<DOT>");

	/**
	* Pattern to find type specifications of data or field symbols.
	* The <LIKE> operator is not matched here.
	*/
	private static final TokenTypePattern TYPE_PATTERN = new TokenTypePattern(
			"(<TYPE>|<CATCH>|<RAISING>)<IDENTIFIER>");

	/**
	 * Pattern to find global REF TO definitions of data or field symbols, e.g
	 * DATA a_red TYPE REF TO IF_SOME_INTERFACE.
	**/
	private static final TokenTypePattern REFERENCE_PATTERN = new TokenTypePattern("<TYPE><REF><TO><IDENTIFIER>");

	/** Pattern for finding type casts. **/
	private static final TokenTypePattern TYPE_CAST_PATTERN = new TokenTypePattern("<CAST><IDENTIFIER><LPAREN>");

	/** Pattern for finding inheritance declarations **/
	private static final TokenTypePattern INHERITANCE_PATTERN = new TokenTypePattern("<INHERITING><FROM><IDENTIFIER>");

	/** Pattern for finding interface declarations **/
	private static final TokenTypePattern INTERFACE_PATTERN = new TokenTypePattern("<INTERFACES><IDENTIFIER>");

	/** instance created during {@link #extractDependencies} */
	private AbapDependencyCollection dependencyCollection = null;

	/** {@inheritDoc} */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo)
			throws StorageException {

		// Parsing the path first means an invalid path throws StorageException before any
		// collection is built.
		ParsedAbapElementPath parsedUniformPath = getParsedAbapElementPath();
		// The element's own inner type names are handed to the collection so that references to
		// them do not become outgoing dependencies. The collection is kept in a field so the
		// process methods below can reach it; every call replaces it.
		dependencyCollection = new AbapDependencyCollection(uniformPath, settings, typeLookupEnvironment,
				abapThirdPartyPathsIndex, collectOwnInnerTypes(tokenElementInfo));
		AbapCallDependencyExtractor callDependencyExtractor = new AbapCallDependencyExtractor(parsedUniformPath,
				settings, dependencyCollection, typeLookupEnvironment);

		// The tokens are preprocessed and comment-free, and both the token-pattern steps and the
		// shallow parser work on this same list.
		List<IToken> tokens = getTokens(tokenElementInfo);
		processIncludes(tokens);
		callDependencyExtractor.processFunctionCalls(tokens);

		List<ShallowEntity> entities = getEntities(tokenElementInfo, tokens);
		// entities is null when shallow parsing failed; entity-based method call and Open SQL
		// dependencies are then left out, while the token-pattern passes below still run.
		if (entities != null) {
			// One type resolution is built and shared by instance method calls and Open SQL
			// writes, because both need to know which variables are internal tables or object
			// references.
			ITypeResolution typeResolution = AbapGlobalTypeResolutionUtils.createGlobalTypeResolution(entities,
					typeLookupEnvironment);
			callDependencyExtractor.processClassMethodCalls(entities, typeLookupEnvironment);
			callDependencyExtractor.processInstanceMethodCall(entities, typeLookupEnvironment, typeResolution);
			processOpenSQLStatements(entities, typeResolution);
		}

		processTypeSpecifications(tokens);
		processRefToTypeSpecifications(tokens);
		processTypeCasts(tokens);
		processInheritance(tokens);
		processTypePoolReferences(tokens);
		processAuthorityCheckObjectReferences(tokens);
		processCallTransactionReferences(tokens);

		// The result is always a single entry keyed by the element's unique name and holding every
		// dependency collected for it.
		return Collections
				.singletonList(new TypeDependencies(parsedUniformPath.getElementName().getUniqueName(), dependencyCollection.getDependencies()));
	}

	/**
	 * Finds all top-level entities (e.g. classes or methods) within the
	 * token stream. If there is a parser exception, the method returns null and
	 * prints a warning.
	 */
	private static List<ShallowEntity> getEntities(TokenElementInfo tokenElementInfo, List<IToken> tokens) {
		List<ShallowEntity> entities = null;
		try {
			// Only top-level entities are parsed here; the traversal utilities below walk into
			// nested ones.
			entities = ShallowParserFactory.createParser(ELanguage.ABAP).parseTopLevel(tokens);
		} catch (ShallowParserException e) {
			LOGGER.warn("Parsing Exception while extracting dependencies from " + tokenElementInfo.getUniformPath(), e);
		}
		return entities;
	}

	/** Returns parsed {@link #uniformPath} and handles possible parse errors. */
	private ParsedAbapElementPath getParsedAbapElementPath() throws StorageException {
		try {
			ParsedAbapElementPath parsedUniformPath = new ParsedAbapElementPath(uniformPath, false);
			return parsedUniformPath;
		} catch (SolmeRioException e) {
			throw new StorageException("Unable to parse " + uniformPath + " as ABAP element path", e);
		}
	}

	/**
	 * Finds all names of inner types defined in this element. We need to collect
	 * this information to not handle references to these types as outgoing
	 * dependency.
	 */
	private static Set<String> collectOwnInnerTypes(TokenElementInfo tokenElementInfo) {
		Set<String> ownInnerTypeNames = new HashSet<>();
		for (ShallowEntity attributeEntity : ShallowEntityTraversalUtils.listEntitiesOfType(
				tokenElementInfo.getShallowEntitiesWithPreprocessorTokens(), EShallowEntityType.ATTRIBUTE)) {
			// Only TYPES attributes declare inner types; data and constant attributes are skipped.
			if (!attributeEntity.getSubtype().equals("types")) {
				continue;
			}
			// Names are stored in upper case because ABAP identifiers are case-insensitive, so a
			// lookup must also use upper case.
			ownInnerTypeNames.add(attributeEntity.getName().toUpperCase());
		}
		return ownInnerTypeNames;
	}

	/**
	 * Adds dependencies to the database tables read by query statements and
	 * written by write statements. Write statements targeting internal tables are
	 * ignored.
	 */
	private void processOpenSQLStatements(List<ShallowEntity> entities, ITypeResolution typeResolution) throws StorageException {
		for (ShallowEntity statement : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.STATEMENT)) {
			UnmodifiableList<IToken> tokens = statement.ownStartTokens();
			if (isQueryStatement(tokens)) {
				List<Integer> nameIndices = TokenStreamUtils
						.firstTokenOfTypeSequences(tokens, 0, ETokenType.FROM, ETokenType.IDENTIFIER).stream()
						.map(index -> index + 1).collect(Collectors.toList());
				dependencyCollection.addDependenciesForTokenTexts(nameIndices, tokens,
						EAbapObjectType.ALL_DATABASE_ENTITY_TYPES);
			} else if (isPossibleDatabaseWriteAccessStatement(tokens)) {
				OpenSqlWriteStatement openSqlWriteStatement = OpenSqlWriteStatement.create(statement, tokens,
						typeResolution);
				// create may return null when the statement cannot be read as a write access;
				// writes to internal tables touch no database object and are skipped.
				if (openSqlWriteStatement != null && !openSqlWriteStatement.targetsInternalTable()) {
					dependencyCollection.addDependency(openSqlWriteStatement.getTableNameToken(),
							EAbapObjectType.ALL_DATABASE_ENTITY_TYPES);
				}
			}
		}
	}

	/**
	 * Decides whether the given tokens may start a write access statement
	 * (INSERT, MODIFY, UPDATE or DELETE).
	 */
	private static boolean isPossibleDatabaseWriteAccessStatement(UnmodifiableList<IToken> tokens) {
		// Only the first token is checked, so a write keyword deeper in the statement does not
		// count.
		return TokenStreamUtils.containsAny(tokens, 0, 1, ETokenType.INSERT, ETokenType.MODIFY, ETokenType.UPDATE,
				ETokenType.DELETE);
	}

	/**
	 * Decides whether the given tokens are the first tokens of a ABAP query
	 * statement.
	 */
	private static boolean isQueryStatement(List<IToken> tokens) {
		return TokenStreamUtils.startsWith(tokens, ETokenType.SELECT)
				|| TokenStreamUtils.startsWith(tokens, ETokenType.WITH)
				|| TokenStreamUtils.startsWith(tokens, ETokenType.OPEN, ETokenType.CURSOR);
	}

	/**
	 * Finds references to transactions in call statements of the form CALL
	 * TRANSACTION 'ME21N' [...].
	 */
	private void processCallTransactionReferences(List<IToken> tokens) throws StorageException {
		List<Integer> nameIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
				ETokenType.CALL, ETokenType.TRANSACTION, ETokenType.CHARACTER_LITERAL).stream()
				.map(index -> index + 2).collect(Collectors.toList());
		dependencyCollection.addDependenciesForTokenTexts(nameIndices, tokens, EnumSet.of(EAbapObjectType.TRAN));
	}

	/**
	 * Finds references to authorization objects in authority checks of the form
	 * AUTHORITY-CHECK OBJECT 'R_O_ROLE' [...].
	 */
	private void processAuthorityCheckObjectReferences(List<IToken> tokens) throws StorageException {
		List<Integer> nameIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
				ETokenType.AUTHORITY_CHECK, ETokenType.OBJECT, ETokenType.CHARACTER_LITERAL).stream()
				.map(index -> index + 2).collect(Collectors.toList());
		dependencyCollection.addDependenciesForTokenTexts(nameIndices, tokens, EnumSet.of(EAbapObjectType.SUSO));
	}

	/**
	 * Finds references to type pools in TYPE-POOLS statements of the form
	 * TYPE-POOLS NAME.
	 */
	private void processTypePoolReferences(List<IToken> tokens) throws StorageException {
		List<Integer> nameIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0,
				ETokenType.TYPE_POOLS, ETokenType.IDENTIFIER, ETokenType.DOT).stream()
				.map(index -> index + 1).collect(Collectors.toList());
		dependencyCollection.addDependenciesForTokenTexts(nameIndices, tokens, EnumSet.of(EAbapObjectType.TYPE));
	}

	/**
	 * Looks for include statements in token stream of the form INCLUDE NAME. and
	 * adds all include names to {@link #dependencyCollection}.
	 */
	private void processIncludes(List<IToken> tokens) throws StorageException {
		for (List<IToken> match : INCLUDE_PATTERN.matchAll(tokens)) {
			// Index 1 is the identifier after INCLUDE; an optional IF FOUND is matched but not
			// used.
			String includedProgram = match.get(1).getText();
			dependencyCollection.addDependency(includedProgram, match.get(1), EAbapObjectType.ALL_INCLUDE_TYPES);
		}
	}

	/** Looks for global REF TO type specifications */
	private void processRefToTypeSpecifications(List<IToken> tokens) throws StorageException {
		for (List<IToken> match : REFERENCE_PATTERN.matchAll(tokens)) {
			processTypeReference(CollectionUtils.getLast(match), tokens);
		}
	}

	/**
	 * Processes a REF TO or a TYPE reference. It has to handle references to interfaces
	 * with an additional access token. This results in a token stream that needs to be
	 * joined for prefix resolution.
	 */
	private void processTypeReference(IToken typeStartToken, List<IToken> tokens) throws StorageException {
		
		// If the type start token is followed by an access token as in 'my_some_interface=>my_some_interface'
		int typeStartIndex = tokens.indexOf(typeStartToken);
		// Assumes a type token is never the last token of the stream; if it were,
		// get(typeStartIndex + 1) would throw IndexOutOfBoundsException. In ABAP a statement ends
		// with a DOT, so a type name is normally followed by at least that token.
		IToken possibleAccessOperator = tokens.get(typeStartIndex + 1);
		if (EnumSet.of(ETokenType.EQGT, ETokenType.ARROW, ETokenType.TILDE).contains(possibleAccessOperator.getType())) {
			// For 'if_a=>t' the three tokens give the joined text "if_a=>t", so the reference
			// resolves against the qualified name and not only the prefix; a third token is
			// assumed to follow the operator.
			IToken[] typeTokens = { typeStartToken, possibleAccessOperator, tokens.get(typeStartIndex + 2) };
			dependencyCollection.processTypeReference(
					TokenStreamTextUtils.concatTokenTexts(Arrays.asList(typeTokens)), typeTokens);
		} else {
			dependencyCollection.processTypeReference(typeStartToken.getText(), typeStartToken);
		}
	}

	/** Looks for global TYPE specifications */
	private void processTypeSpecifications(List<IToken> tokens) throws StorageException {
		for (List<IToken> match : TYPE_PATTERN.matchAll(tokens)) {
			processTypeReference(CollectionUtils.getLast(match), tokens);
		}
	}

	/** Looks for type casts */
	private void processTypeCasts(List<IToken> tokens) throws StorageException {
		for (List<IToken> match : TYPE_CAST_PATTERN.matchAll(tokens)) {
			// The CAST token type may also be produced for other spellings, so the text is checked
			// again here; the comparison ignores case because ABAP keywords are case-insensitive.
			if (!ETokenType.CAST.name().equalsIgnoreCase(match.get(0).getText())){
				// only tokens spelled CAST are treated as casts
				continue;
			}

			IToken token = match.get(1);
			String targetName = token.getText();
			// CAST #( ... ) takes its type from context, so "#" names no type and gives no
			// dependency.
			if (!targetName.equals("#")) {
				processTypeReference(token, tokens);
			}
		}
	}

	/** Looks for inheritance declarations */
	private void processInheritance(List<IToken> tokens) throws StorageException {
		for (List<IToken> match : INHERITANCE_PATTERN.matchAll(tokens)) {
			IToken token = CollectionUtils.getLast(match);
			String targetName = token.getText();
			// Superclass names after INHERITING FROM go straight to the collection, without the
			// access-operator joining done for TYPE references.
			dependencyCollection.processTypeReference(targetName, token);
		}

		// Interfaces listed with INTERFACES are resolved as type references in the same way as
		// superclasses.
		for (List<IToken> match : INTERFACE_PATTERN.matchAll(tokens)) {
			IToken token = CollectionUtils.getLast(match);
			String targetName = token.getText();
			dependencyCollection.processTypeReference(targetName, token);
		}
	}

	/** Returns the token stream of the element */
	private static List<IToken> getTokens(TokenElementInfo tokenElementInfo) {
		return new AbapPreprocessor().preprocess(tokenElementInfo.getUniformPath(), getRawTokensWithoutComments(tokenElementInfo));
	}
}
