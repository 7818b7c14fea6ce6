package org.solmerio.engine.index.dependencies;

import com.melnevo.index.dependencies.VariableWriteDependencyIndex;
import com.melnevo.index.dependencies.TypeDependencies;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsIndex;
import org.solmerio.engine.index.dependencies.javascript.TsConfigPathsIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.predicate.PredicateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for {@link IDependencyExtractor}s. Contains utility methods and
 * common state and helps to resolve namespace-based identifiers.
 * 
 * Resolving identifiers with simple preprocessor languages is hard (usually
 * even impossible). Rather than trying to reconstruct the correct identifiers
 * intelligently in an attempt to yield better dependencies, we use a
 * straightforward approach: First, the longest complete identifier is
 * collected; we treat the occurrence of the namespace separator as part of an
 * identifier (but only if the previous character also matches a character in an
 * identifier). This gives us the longest complete identifier representing
 * things like <code>foo.bar</code> or <code>java.util.List</code> in a single
 * token. This identifier token will contain nested references as well. Next, we
 * try to resolve the identifier by finding the longest matching namespace
 * prefix. If none can be found, the complete identifier is used as a fallback.
 */
public abstract class DependencyExtractorBase implements IDependencyExtractor {

	/** Token types to be treated as namespace separators. */
	protected final EnumSet<ETokenType> namespaceSeparators;

	/** Reference to lookup environment. */
	protected ITypeLookupEnvironment typeLookupEnvironment;

	/**
	 * Contains the identifiers found in the current file where we also store
	 * the source location.
	 */
	protected final PairList<String, TextRegionLocation> identifiers = new PairList<>();

	/**
	 * The previous token type to handle identifiers correctly (see description
	 * at class level).
	 */
	protected ETokenType previousTokenType;

	/**
	 * Contains the sequence of tokens to the current identifier (including
	 * nested references). Is empty outside identifiers.
	 */
	protected final List<IToken> currentIdentifierTokens = new ArrayList<>();

	/** Set to <code>true</code> if currently inside an identifier. */
	protected boolean inIdentifier;

	/** The uniform path of the current file */
	protected String uniformPath;

	/** The indexes available to the extraction of the current file. */
	protected DependencyExtractionIndexes dependencyExtractionIndexes;

	/** Index of token element content */
	protected TokenElementIndex contentIndex;

	/** Index of binary raw content */
	protected BinaryElementIndex binaryContentIndex;

	/** Index of Simulink model information */
	protected SimulinkModelInfoIndex simulinkModelInfoIndex;

	/** Index of Simulink data dictionaries */
	protected SimulinkDataDictionaryIndex simulinkDataDictionaryIndex;

	/** Index of write dependencies */
	protected VariableWriteDependencyIndex variableWriteIndex;

	/** The dependency extractor settings */
	protected DependencyExtractionSettings settings;

	/** Index of ABAP third-party dependencies */
	protected AbapThirdPartyPathsIndex abapThirdPartyPathsIndex;

	/** Index of tsconfig paths */
	protected TsConfigPathsIndex tsconfigPathsIndex;

	/** Constructor. */
	protected DependencyExtractorBase() {
		// The no-argument form treats only DOT as a separator, so "a.b" merges into one
		// identifier.
		this(ETokenType.DOT);
	}

	/**
	 * Constructor.
	 * 
	 * @param namespaceSeparators
	 *            the token types which should be treated as namespace separators.
	 */
	protected DependencyExtractorBase(ETokenType... namespaceSeparators) {
		// EnumSet.copyOf on a collection throws IllegalArgumentException when it is empty, so at
		// least one separator type must be passed.
		this.namespaceSeparators = EnumSet.copyOf(Arrays.asList(namespaceSeparators));
	}

	/** {@inheritDoc} */
	@Override
	public final List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			DependencyExtractionIndexes dependencyExtractionIndexes, ITypeLookupEnvironment typeLookupEnvironment,
			DependencyExtractionSettings dependencyExtractionSettings) throws SolmeRioException {
		// Every field is overwritten per call, so an extractor instance holds state for one file
		// at a time and cannot be shared across concurrent extractions.
		this.typeLookupEnvironment = typeLookupEnvironment;
		this.dependencyExtractionIndexes = dependencyExtractionIndexes;
		uniformPath = tokenElementInfo.getUniformPath();
		contentIndex = dependencyExtractionIndexes.contentIndex;
		binaryContentIndex = dependencyExtractionIndexes.binaryElementIndex;
		simulinkModelInfoIndex = dependencyExtractionIndexes.simulinkModelInfoIndex;
		simulinkDataDictionaryIndex = dependencyExtractionIndexes.simulinkDataDictionaryIndex;
		variableWriteIndex = dependencyExtractionIndexes.variableWriteIndex;
		abapThirdPartyPathsIndex = dependencyExtractionIndexes.abapThirdPartyPathsIndex;
		tsconfigPathsIndex = dependencyExtractionIndexes.tsconfigPathsIndex;
		settings = dependencyExtractionSettings;

		// The identifier state must be reset before delegating; otherwise identifiers and a
		// half-built identifier from the previous file would leak into this file's results.
		identifiers.clear();
		currentIdentifierTokens.clear();
		inIdentifier = false;
		// Null matches neither IDENTIFIER nor any separator, so the first identifier in the file
		// always starts a fresh token list.
		previousTokenType = null;

		return extractDependencies(tokenElementInfo);
	}

	/** Creates a location spanning all of the given tokens. */
	public static TextRegionLocation createLocation(String uniformPath, List<IToken> tokens) {
		return createLocation(uniformPath, tokens, 0);
	}

	/** Creates one location from the supplied tokens. */
	public static TextRegionLocation createLocation(String uniformPath, IToken... tokens) {
		return createLocation(uniformPath, Arrays.asList(tokens));
	}

	/**
	 * Creates a text region location starting at the given token and extending
	 * to the end of the list.
	 * 
	 * @param uniformPath
	 *            the uniform path of the element.
	 * @param tokens
	 *            the tokens from which to create the location.
	 * @param startTokenIndex
	 *            the first token to include in the location. All tokens up to
	 *            the last token in the list will be included.
	 */
	public static TextRegionLocation createLocation(String uniformPath, List<IToken> tokens, int startTokenIndex) {
		// we adjust these to be 1-based
		int rawStartLine = 1 + tokens.get(startTokenIndex).getLineNumber();
		// Line numbers from tokens are 0-based; a token on line 0 yields line 1 here.
		int rawEndLine = 1 + CollectionUtils.getLast(tokens).getLineNumber();

		return createLocation(uniformPath, tokens, startTokenIndex, rawStartLine, rawEndLine);
	}

	/**
	 * Creates a text region location starting at the given token and extending
	 * to the end of the list. Use this method instead of
	 * {@link #createLocation(String, List, int)} if it is not possible to infer
	 * the beginning and ending line numbers from the given tokens.
	 * 
	 * @param uniformPath
	 *            the uniform path of the element.
	 * @param tokens
	 *            the tokens from which to create the location.
	 * @param startTokenIndex
	 *            the first token to include in the location. All tokens up to
	 *            the last token in the list will be included.
	 * @param rawStartLine
	 *            the line where the retrieved location may begin.
	 * @param rawEndLine
	 *            the line where the retrieved location may end.
	 */
	public static TextRegionLocation createLocation(String uniformPath, List<IToken> tokens, int startTokenIndex,
			int rawStartLine, int rawEndLine) {
		// The check runs after the 1-based line lookup in the three-argument overload, so an empty
		// list fails there first with an index exception rather than this assertion.
		CCSMAssert.isFalse(tokens.isEmpty(), "Expected non-empty token list");
		int rawStartOffset = tokens.get(startTokenIndex).getOffset();
		// The region ends at the last token's end offset, so tokens before startTokenIndex are
		// skipped but all later ones, including separators, are covered.
		int rawEndOffset = CollectionUtils.getLast(tokens).getEndOffset();

		return new TextRegionLocation(uniformPath, uniformPath, rawStartOffset, rawEndOffset, rawStartLine, rawEndLine);
	}

	/** Adds the current identifier. */
	protected void addCurrentIdentifier(String uniformPath) {
		// Callers must ensure currentIdentifierTokens is non-empty, because creating the location
		// asserts a non-empty list.
		identifiers.add(getCurrentIdentifierText(), createLocation(uniformPath, currentIdentifierTokens));
	}

	/**
	 * Removes the last part of the current identifier, starting at the last
	 * token having the given type (removing that token as well).
	 */
	protected void removeLastPartOfCurrentIdentifier(ETokenType tokenType) {
		// The cut starts at the last matching token, so for tokens a . b . c with DOT only "a . b"
		// stays.
		int index = TokenStreamUtils.lastTokenOfType(currentIdentifierTokens, tokenType);
		// Fails when the type is absent, so callers may only strip a part after a separator has
		// been added.
		CCSMAssert.isFalse(index == -1, "No token with type " + tokenType + " found");
		// The sublist is copied first because clearing the backing list would invalidate a live
		// subList view.
		List<IToken> newIdentifierTokens = new ArrayList<>(currentIdentifierTokens.subList(0, index));
		currentIdentifierTokens.clear();
		currentIdentifierTokens.addAll(newIdentifierTokens);
	}

	/** Returns the current identifier text. */
	protected String getCurrentIdentifierText() {
		return TokenStreamTextUtils.concatTokenTexts(currentIdentifierTokens);
	}

	/** Adds a namespace separator token to the current identifier. */
	protected void addNamespaceSeparatorIfInIdentifier(IToken token) {
		if (inIdentifier) {
			currentIdentifierTokens.add(token);
		}
	}

	/**
	 * Handles a single identifier token. This either creates a new identifier
	 * or merges with the identifier preceeding the given token.
	 */
	protected void handleIdentifier(IToken identifierToken) {
		// Two identifiers in a row mean the previous one is complete, so it is recorded before a
		// new one starts with this token.
		if (previousTokenType == ETokenType.IDENTIFIER) {
			addCurrentIdentifier(uniformPath);
			currentIdentifierTokens.clear();
			currentIdentifierTokens.add(identifierToken);
		} else if (namespaceSeparators.contains(previousTokenType)) {
			currentIdentifierTokens.add(identifierToken);
		} else {
			// Any other predecessor starts a new identifier; the old tokens are dropped without
			// being recorded unless a subclass has already added them.
			currentIdentifierTokens.clear();
			currentIdentifierTokens.add(identifierToken);
		}

		inIdentifier = true;
	}

	/**
	 * Obtains raw tokens without comments.
	 */
	protected static List<IToken> getRawTokensWithoutComments(TokenElementInfo tokenElementInfo) {
		// The predicate keeps tokens that are not comments, although the variable name suggests
		// the opposite.
		Predicate<? super IToken> isCommentPredicate = token -> token
				.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT;
		return PredicateUtils.obtainContained(tokenElementInfo.getRawTokens(), isCommentPredicate);
	}

	/** Subclasses implement this method to inspect the file and extract type dependencies. */
	protected abstract List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo)
			throws SolmeRioException;

	/**
	 * Resolves imported type if the original import could not be resolved
	 * against the index. This is a subroutine that is useful largely for
	 * languages with import mechanisms that refer to packages/namespaces but
	 * may also refer to classes/types directly (like java and TypeScript
	 * imports).
	 * 
	 * @param importedType
	 *            possibly an imported type (potentially including an unresolved
	 *            member reference)
	 * @param includeThirdPartyDependencies
	 *            whether to return the original input
	 * @return the resolved type or, if includeThirdPartyDependencies allows,
	 *         simply the input. null if the import is unknown and
	 *         includeThirdPartyDependencies is false.
	 */
	protected String resolveImportedType(String importedType, boolean includeThirdPartyDependencies) {
		if (typeLookupEnvironment.isKnownType(importedType)) {
			return importedType;
		} else {
			String containingModuleOrClass = importedType;
			// Parts are dropped from the right until a known type is found, so "a.b.C.m" tries
			// "a.b.C", then "a.b", then "a", and returns the longest known prefix.
			while (containingModuleOrClass.indexOf('.') != -1) {
				// try to resolve imported member to class
				// we also completely drop the (possibly resolvable) member
				containingModuleOrClass = StringUtils.removeLastPart(containingModuleOrClass, '.');
				if (typeLookupEnvironment.isKnownType(containingModuleOrClass)) {
					return containingModuleOrClass;
				}
			}
		}

		// When no prefix is known, the full unresolved string is returned rather than any of its
		// shortened forms.
		if (includeThirdPartyDependencies) {
			// unresolved, but still return it as we might want third-party
			// dependencies
			return importedType;
		}
		return null;
	}

}
