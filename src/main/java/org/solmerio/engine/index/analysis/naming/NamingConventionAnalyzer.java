package org.solmerio.engine.index.analysis.naming;

import java.util.List;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.core.QualityModel.ECategory;
import eu.galriro.check.framework.core.QualityModel.EGroup;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Checks the names of the modules, types, methods, parameters and variables of files of one language against the
 * naming convention of their {@link ENamingConventionTokenClass} and records a finding (group "Naming") for each name
 * that does not match. Subclasses adapt how parameters are found and which methods are not checked.
 */
public abstract class NamingConventionAnalyzer {

	/** The convention of types: upper camel case. */
	private static final Pattern UPPER_CAMEL_CASE = Pattern.compile("[A-Z][A-Za-z0-9]*");

	/** The convention of methods and variables: lower camel case, after an optional {@code $} sigil. */
	private static final Pattern LOWER_CAMEL_CASE = Pattern.compile("\\$?[a-z][A-Za-z0-9]*");

	/** The language of the analyzed files. */
	protected final ELanguage language;

	/** The convention of modules (packages, namespaces). */
	protected Pattern modulePattern = Pattern.compile("[A-Za-z][A-Za-z0-9_]*([.:]+[A-Za-z][A-Za-z0-9_]*)*");

	/** The convention of types. */
	protected Pattern typePattern = UPPER_CAMEL_CASE;

	/** The convention of methods. */
	protected Pattern methodPattern = LOWER_CAMEL_CASE;

	/** The convention of method parameters. */
	protected Pattern methodParameterPattern = LOWER_CAMEL_CASE;

	/** The convention of attributes and global variables. */
	protected Pattern variablePattern = LOWER_CAMEL_CASE;

	/** The convention of constants. */
	protected Pattern constantPattern = Pattern.compile("\\$?[A-Z][A-Z0-9_]*");

	/** The findings by uniform path. */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** Constructor. */
	protected NamingConventionAnalyzer(ELanguage language) {
		this.language = language;
	}

	/** Checks the names declared in the elements (files of this analyzer's language) and records findings. */
	public void analyze(List<TokenElementInfo> elements) {
		for (TokenElementInfo element : elements) {
			List<ShallowEntity> entities = element.getRawShallowEntities();
			if (entities != null) {
				checkEntities(element, entities);
			}
		}
	}

	/** Returns the findings by uniform path. */
	public ListMap<String, IndexFinding> getFindings() {
		return findings;
	}

	/** Checks the names of the entities and their children. */
	private void checkEntities(TokenElementInfo element, List<ShallowEntity> entities) {
		for (ShallowEntity entity : entities) {
			checkEntity(element, entity);
			checkEntities(element, entity.getChildren());
		}
	}

	/** Checks the name the entity declares, if it is of a kind with a naming convention. */
	private void checkEntity(TokenElementInfo element, ShallowEntity entity) {
		EShallowEntityType type = entity.getType();
		String subtype = entity.getSubtype();
		if (type == EShallowEntityType.MODULE) {
			checkEntityName(element, entity, ENamingConventionTokenClass.MODULES, modulePattern);
		} else if (type == EShallowEntityType.TYPE) {
			checkEntityName(element, entity, ENamingConventionTokenClass.TYPES, typePattern);
		} else if (type == EShallowEntityType.METHOD && !isIgnoredMethodType(entity)) {
			checkEntityName(element, entity, ENamingConventionTokenClass.METHODS, methodPattern);
			checkMethodParameters(element, entity);
		} else if (subtype.contains("constant")) {
			checkEntityName(element, entity, ENamingConventionTokenClass.CONSTANTS, constantPattern);
		} else if (type == EShallowEntityType.ATTRIBUTE) {
			ENamingConventionTokenClass tokenClass = ENamingConventionTokenClass.ATTRIBUTES;
			if ("global variable".equals(subtype)) {
				tokenClass = ENamingConventionTokenClass.GLOBAL_VARIABLES;
			}
			checkEntityName(element, entity, tokenClass, variablePattern);
		} else if (type == EShallowEntityType.STATEMENT && "local variable".equals(subtype)) {
			checkEntityName(element, entity, ENamingConventionTokenClass.LOCAL_VARIABLES, variablePattern);
		}
	}

	/** Checks the entity's name at the first of its start tokens that spells it. */
	private void checkEntityName(TokenElementInfo element, ShallowEntity entity, ENamingConventionTokenClass tokenClass,
			Pattern pattern) {
		String name = entity.getName();
		if (name == null) {
			return;
		}
		for (IToken token : entity.ownStartTokens()) {
			if (token.getText().equals(name)) {
				checkTokenName(element, token, NamingConventionGroup.create(language, tokenClass), pattern);
				return;
			}
		}
	}

	/**
	 * Checks the parameter names of the method: the last identifier of each comma-separated declaration between the
	 * first parentheses of the method's start tokens (as in {@code int count}).
	 */
	protected void checkMethodParameters(TokenElementInfo element, ShallowEntity entity) {
		List<IToken> parameterTokens = TokenStreamUtils.tokensBetween(entity.ownStartTokens(), ETokenType.LPAREN,
				ETokenType.RPAREN);
		IToken lastIdentifier = null;
		for (IToken token : parameterTokens) {
			if (token.getType() == ETokenType.COMMA) {
				checkParameter(element, lastIdentifier);
				lastIdentifier = null;
			} else if (token.getType() == ETokenType.IDENTIFIER) {
				lastIdentifier = token;
			}
		}
		checkParameter(element, lastIdentifier);
	}

	/** Checks the name of a parameter, if one was found. */
	private void checkParameter(TokenElementInfo element, @Nullable IToken parameterName) {
		if (parameterName != null) {
			checkTokenName(element, parameterName,
					NamingConventionGroup.create(language, ENamingConventionTokenClass.METHOD_PARAMETERS),
					methodParameterPattern);
		}
	}

	/** Returns whether the method is of a kind whose name and parameters are not checked (none by default). */
	protected boolean isIgnoredMethodType(ShallowEntity entity) {
		return false;
	}

	/** Records a finding at the token if its text does not match the pattern of the group's convention. */
	protected void checkTokenName(TokenElementInfo element, IToken token, NamingConventionGroup group,
			Pattern pattern) {
		String name = token.getText();
		if (pattern.matcher(name).matches()) {
			return;
		}
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(element.getText());
		String uniformPath = element.getUniformPath();
		String message = group.getReadableName() + " name '" + name + "' does not match the naming convention "
				+ pattern.pattern();
		TextRegionLocation location = new TextRegionLocation(uniformPath, token.getOffset(), token.getEndOffset(),
				lineOffsetConverter.getLine(token.getOffset()), lineOffsetConverter.getLine(token.getEndOffset()));
		findings.add(uniformPath,
				new IndexFinding(EGroup.NAMING.getName(), ECategory.COMPREHENSIBILITY.getName(), message, location));
	}
}
