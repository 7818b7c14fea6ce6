package com.melnevo.index.code_change;

import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypeInfoExtractorFactory;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jpountz.xxhash.StreamingXXHash64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A code region representing a method or a lambda expression.
 */
@IndexValueClass(containedInBackup = true)
public class MethodMatchRegion extends MatchRegion {
	private static final long serialVersionUID = 4788766517757689604L;

	public static final char NAMESPACE_SEPARATOR = '#';

	/**
	 * The name of this entity according to its abstraction level. So e.g. 'sorted_list' for a C++ class 'sorted_list',
	 * or 'main' for the main method etc.
	 */
	protected final String simpleName;

	private static final Logger LOGGER = LogManager.getLogger();

	private final String fullMethodCallPattern;

	/**
	 * The name of the parent entity according to its abstraction level.
	 *
	 * @see #simpleName
	 */
	private final String parentName;

	/** parameters of a method, or template arguments of a class, etc. */
	private final List<TypedVariable> parameters;

	/** True if the entity has child entities. */
	protected final boolean hasChildren;
	private final String parameterHash;

	/* package */ MethodMatchRegion(long lastChangeTimestamp, TokenElementInfo elementInfo,
			CodeChangeIndexSynchronizer.ShallowEntityWithRawOffsets entityWithRawOffsets, String originPath,
			CounterSet<String> idCounters, Map<String, List<IToken>> aliases, CompactLines rawCoverableLines,
			LineOffsetConverter rawLineOffsetConverter) {
		super(entityWithRawOffsets.rawStartOffset(), entityWithRawOffsets.rawEndOffset(), lastChangeTimestamp,
				elementInfo, originPath,
				getIdFromEntity(entityWithRawOffsets.entity(), idCounters, aliases),
				new MethodMatchRegionContent(entityWithRawOffsets.entity(),
						entityWithRawOffsets.lambdaPosition(), elementInfo.getLanguage(), rawCoverableLines,
						rawLineOffsetConverter.getLine(entityWithRawOffsets.rawStartOffset()),
						rawLineOffsetConverter.getLine(entityWithRawOffsets.rawEndOffset())));
		ShallowEntity entity = entityWithRawOffsets.entity();
		this.simpleName = buildDisplayNameForMethodEntity(entity, entityWithRawOffsets.lambdaPosition());
		this.parentName = getParentNameFromEntity(entity);
		this.parameters = getParametersFromEntity(elementInfo, entity);
		this.hasChildren = entity.hasChildren();
		this.parameterHash = getParameterHash(parameters);
		// For example, method "noteEntry" with 1 parameter in class "C" gives "C#noteEntry#1".
		// Parent names that are null show up as "null" in the pattern.
		this.fullMethodCallPattern = getMethodCall(entity) + '#' + parameters.size();
	}

	/** Returns the method call pattern. */
	private static String getMethodCall(ShallowEntity entity) {
		StringBuilder builder = new StringBuilder();
		builder.append(entity.getName());
		ShallowEntity parent = entity.getParent();
		while (parent != null) {
			// Each ancestor is put in front of the name, so the outermost parent comes first.
			builder.insert(0, parent.getName() + '#');
			parent = parent.getParent();
		}
		return builder.toString();
	}

	/** Returns the method call pattern like "C#noteEntry#1" for method "noteEntry" with 1 parameter in class "C". */
	public String getMethodCallPattern() {
		return fullMethodCallPattern;
	}

	/** Returns the hash over the parameter type names. */
	private static String getParameterHash(List<TypedVariable> parameters) {
		StreamingXXHash64 hash = XXHashUtils.streamingHash64();
		for (TypedVariable parameter : parameters) {
			XXHashUtils.updateHash(hash, parameter.getTypeNameWithoutGenericTypeParameter());
		}
		// The hash covers only type names without generic arguments, so List<A> and List<B> give
		// the same hash. No parameters gives the hash of empty input.
		return Long.toHexString(hash.getValue());
	}

	private static String getIdFromEntity(ShallowEntity entity, CounterSet<String> idCounters,
			Map<String, List<IToken>> aliases) {
		// Build up the id from the following parts:
		// - the Type of the entity (e.g. METHOD, CLASS, ...)
		// - all of the parents hierarchy names
		// - the subtype if existing (for e.g. operator or destructors)
		// - the name if existing
		// - the original method start tokens
		StringBuilder builder = new StringBuilder();
		builder.append(entity.getType());

		String namespace = "";
		ShallowEntity parent = entity.getParent();
		while (parent != null) {
			namespace = parent.getName() + '#' + namespace;
			parent = parent.getParent();
		}
		builder.append(namespace);

		if (entity.getSubtype() != null) {
			builder.append(entity.getSubtype());
		}
		if (entity.getName() != null) {
			builder.append(entity.getName());
		}

		List<IToken> methodStartTokens = extractStartTokens(entity, aliases);
		for (IToken token : methodStartTokens) {
			// Text that does not depend on case is lowercased, so ids stay stable across files
			// that spell keywords differently.
			if (token.getLanguage().isCaseSensitive() ||
					TokenUtils.ALWAYS_CASE_SENSITIVE_TOKEN_TYPES.contains(token.getType())) {
				builder.append(token.getText());
			} else {
				// only add the token text in lowercase for idempotence
				builder.append(token.getText().toLowerCase());
			}
		}

		// add unique counter for preliminary ids that already occurred before:
		String preliminaryId = builder.toString();
		// Entities with the same preliminary id get a counter appended, 2 for the second and so
		// on. The first keeps the plain id, so ids depend on the order in which entities are
		// processed.
		int idCount = idCounters.inc(preliminaryId);
		if (idCount > 1) {
			builder.append(idCount);
		}

		return builder.toString();
	}

	private static List<IToken> extractStartTokens(ShallowEntity entity, Map<String, List<IToken>> aliases) {
		List<IToken> methodStartTokens = entity.ownStartTokens();
		// The language of the first token decides, and only C and C++ have their aliases resolved
		// so that aliased spellings give the same id.
		if (!methodStartTokens.isEmpty() && methodStartTokens.get(0).getLanguage().isCppOrC()) {
			methodStartTokens = LanguageFeatureParser.CPP.resolveAliases(methodStartTokens, aliases);
		}
		return methodStartTokens;
	}


	/**
	 * If there is not a reasonable name for an unnamed entity by looking at the direct literal property and the
	 * enclosing declaration, the subtype is used.
	 */
	private static String buildDisplayNameForMethodEntity(ShallowEntity entity,
			LambdaUtils.@Nullable LambdaPosition position) {
		ELanguage language = TokenStreamUtils.getLanguage(entity.ownStartTokens());
		String displayName;
		if (entity.getName() == null) {
			displayName = buildDisplayNameForUnnamedEntity(entity, position);
		} else {
			if (language != null && language.isObjectiveCOrObjectiveCpp()) {
				displayName = buildDisplayNameForObjectiveCMethod(entity);
			} else {
				displayName = entity.getName();
			}
		}
		if (displayName != null) {
			// the display name is not allowed to contain a '/' as this is expected to be only used to
			// separate the original path of a file located inside the repository.
			return displayName.replace("/", "!");
		} else {
			LOGGER.error("Entity name was null\n" +
					"Entity start tokens:" + entity.ownStartTokens() + "\n" +
					"Entity parent:" + getParentNameFromEntity(entity) + "\n" +
					"Entity type:" + entity.getType() + "\n" +
					"Entity subtype:" + entity.getSubtype() + "\n");
			return null;
		}
	}

	private static String buildDisplayNameForUnnamedEntity(ShallowEntity entity,
			LambdaUtils.@Nullable LambdaPosition position) {
		// Order of precedence: literal entry, default export, declaration name, call argument, and
		// finally the subtype such as "lambda".
		String literalEntryName = LambdaUtils.getLiteralEntryName(position);
		if (literalEntryName != null) {
			return literalEntryName;
		}
		String defaultExportName = LambdaUtils.getDefaultExportName(position);
		if (defaultExportName != null) {
			return defaultExportName;
		}
		String declarationName = LambdaUtils.getEnclosingDeclarationName(position);
		if (declarationName != null) {
			return declarationName;
		}
		return Objects.requireNonNullElse(LambdaUtils.getCallArgumentName(position), entity.getSubtype());
	}

	private static String buildDisplayNameForObjectiveCMethod(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.METHOD) {
			return entity.getName();
		}
		UnmodifiableList<IToken> entityStartTokens = entity.ownStartTokens();
		List<Integer> colonIndices = TokenStreamUtils.getTopLevelTokenTypeIndices(entityStartTokens,
				Collections.singleton(ETokenType.COLON), TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
				TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES);
		List<String> methodNameParts = new ArrayList<>(colonIndices.size());
		// the name part is the identifier before the colon
		for (int colonIndex : colonIndices) {
			// Only identifiers right before a top-level colon form the name. For "-
			// (void)set:(int)a with:(int)b" this gives "set:with".
			if (colonIndex > 0 && entityStartTokens.get(colonIndex - 1).getType() == ETokenType.IDENTIFIER) {
				methodNameParts.add(entityStartTokens.get(colonIndex - 1).getText());
			}
		}
		if (methodNameParts.isEmpty()) {
			return entity.getName();
		} else {
			return String.join(":", methodNameParts);
		}
	}

	/** Returns the parent name of the given entity. */
	private static String getParentNameFromEntity(ShallowEntity entity) {
		if (entity.getParent() == null) {
			// Top-level entities report this fixed text as their parent.
			return "entire file";
		}
		return entity.getParent().getName();
	}

	/** Returns the parameters of the given method entity. */
	private static List<TypedVariable> getParametersFromEntity(TokenElementInfo elementInfo, ShallowEntity entity) {
		if (TypeInfoExtractorFactory.supportsLanguage(elementInfo.getLanguage())) {
			ITypeInfoExtractor entityListExtractor = TypeInfoExtractorFactory
					.getTypeInfoExtractor(elementInfo.getLanguage(),
							elementInfo.getShallowEntitiesWithoutPreprocessorTokens());
			// The factory can give null even for a supported language, in which case the list of
			// parameters is empty.
			if (entityListExtractor != null) {
				return entityListExtractor.extract(entity);
			}
		}
		return CollectionUtils.emptyList();
	}

	@Override
	public String getSimpleName() {
		return simpleName;
	}

	@Override
	public String getParentName() {
		return parentName;
	}

	public List<TypedVariable> getParameters() {
		return parameters;
	}

	@Override
	public MethodMatchRegionContent getContent() {
		return (MethodMatchRegionContent) content;
	}

	public String getParameterHash() {
		return parameterHash;
	}

	@Override
	protected boolean canEqual(Object other) {
		return other instanceof MethodMatchRegion;
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

}
