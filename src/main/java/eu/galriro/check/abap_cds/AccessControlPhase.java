/*
 * Extracts one value per access control block found in an ABAP CDS access control source, keyed by
 * the view the block grants SELECT on, so that checks can look up access controls by view name.
 * extract finds each object name followed by a brace, GRANT SELECT ON and a view name, bounds the
 * block by its matching closing brace, and records whether a WHERE token occurs and which entity
 * an INHERITING CONDITIONS FROM ENTITY clause names. AccessControlObject lower-cases the view and
 * object names when built, so lookups must use lower-case keys.
 */
package eu.galriro.check.abap_cds;

import static eu.galriro.check.abap_cds.AbapCdsCheckUtils.isAbapCdsAccessControlObject;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.contains;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.findMatchingClosingToken;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.firstTokenOfTypeSequence;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.firstTokenOfTypeSequences;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** Phase searching for access control objects */
public class AccessControlPhase
		implements IGlobalExtractionPhase<AccessControlPhase.AccessControlObject, AccessControlPhase.AccessControlInfo> {

	@Override
	public List<AccessControlObject> extract(ITokenElementContext fileContext) throws CheckException {
		// Files that are not access control objects contribute no values.
		if (!isAbapCdsAccessControlObject(fileContext)) {
			return Collections.emptyList();
		}
		List<IToken> tokenList = fileContext.getTokens(ECodeViewOption.FILTERED_PREPROCESSED);
		List<AccessControlObject> accessControlObjects = new ArrayList<>();

		// Each returned index points at the object name; the matched pattern puts the brace at
		// offset 1 and the view name at offset 5.
		List<Integer> accessControlIndices = firstTokenOfTypeSequences(tokenList, 0, ETokenType.IDENTIFIER,
				ETokenType.LBRACE, ETokenType.GRANT, ETokenType.SELECT, ETokenType.ON, ETokenType.IDENTIFIER);
		for (int accessControlIndex : accessControlIndices) {
			String objectName = tokenList.get(accessControlIndex).getText();
			String viewName = tokenList.get(accessControlIndex + 5).getText();

			// get matching RBrace
			int closingBraceIndex = findMatchingClosingToken(tokenList, accessControlIndex + 2, ETokenType.LBRACE,
					ETokenType.RBRACE);
			// A value of -1 means no matching brace was found, so the block is taken to run to the
			// end of the token list.
			if (closingBraceIndex == -1) {
				// make assumption this is last access control obj in cds file
				closingBraceIndex = tokenList.size();
			}

			// Both the WHERE search and the inheritance search start at offset 6, just past the
			// view name, and stop before the closing brace, so a WHERE in a later block is not
			// counted for this one.
			boolean hasWhere = contains(tokenList, accessControlIndex + 6, closingBraceIndex, ETokenType.WHERE);
			String inheritingEntityName = findInheritingEntityName(
					tokenList.subList(accessControlIndex + 6, closingBraceIndex));

			accessControlObjects.add(new AccessControlObject(fileContext.getUniformPath(), viewName,
					new AccessControlInfo(objectName, hasWhere, inheritingEntityName)));
		}

		return accessControlObjects;
	}

	/**
	 * Only the first IDENTIFIER IDENTIFIER FROM ENTITY IDENTIFIER sequence is examined, and only
	 * if its two identifiers read INHERITING CONDITIONS in any case; then the entity name at
	 * offset 4 is returned, otherwise null.
	 */
	private static @Nullable String findInheritingEntityName(List<IToken> tokens) {
		int inheritingIndex = firstTokenOfTypeSequence(tokens, 0, tokens.size(), ETokenType.IDENTIFIER,
				ETokenType.IDENTIFIER, ETokenType.FROM, ETokenType.ENTITY, ETokenType.IDENTIFIER);
		if (inheritingIndex != -1 && tokens.get(inheritingIndex).getText().equalsIgnoreCase("inheriting")
				&& tokens.get(inheritingIndex + 1).getText().equalsIgnoreCase("conditions")) {
			return tokens.get(inheritingIndex + 4).getText();
		}
		return null;
	}

	@Override
	public boolean needsAccessByValue() {
		return true;
	}

	@Override
	public AccessControlObject createValue(String uniformPath, String view, AccessControlInfo info) {
		return new AccessControlObject(uniformPath, view, info);
	}

	@Override
	public EnumSet<ELanguage> getLanguages() {
		return EnumSet.of(ELanguage.ABAP_CDS);
	}

	@Override
	public EnumSet<ECheckParameter> getRequiredContextParameters() {
		return EnumSet.of(ECheckParameter.ABSTRACT_SYNTAX_TREE);
	}

	/** A single access control object together with the view it applies to */
	@IndexValueClass
	public static class AccessControlObject implements IExtractedValue<AccessControlInfo> {

		private final String uniformPath;
		private final String usedView;
		private final AccessControlInfo info;

		/**
		 * Values may be created either by extract or through createValue; both paths pass through
		 * this constructor, so view and object names are always stored in lower case.
		 */
		private AccessControlObject(String uniformPath, String usedView, AccessControlInfo info) {
			this.uniformPath = uniformPath;
			this.usedView = usedView.toLowerCase();
			// Store a copy with the object name in lower case
			this.info = new AccessControlInfo(info.objectName().toLowerCase(), info.hasWhereCondition(),
					info.inheritingEntityName());
		}

		@Override
		public String getUniformPath() {
			return uniformPath;
		}

		@Override
		public String getValue() {
			return usedView;
		}

		@Override
		public AccessControlInfo getAdditionalInformation() {
			return info;
		}

		/** @see AccessControlInfo#objectName() */
		public String getObjectName() {
			return info.objectName();
		}

		/** @see AccessControlInfo#hasWhereCondition() */
		public boolean hasWhereCondition() {
			return info.hasWhereCondition();
		}

		/** @see AccessControlInfo#hasInheriting() */
		public boolean hasInheriting() {
			return info.hasInheriting();
		}

		/** @see AccessControlInfo#inheritingEntityName() */
		public @Nullable String getInheritingEntityName() {
			return info.inheritingEntityName();
		}
	}

	/**
	 * Information about an access control object.
	 */
	@IndexValueClass
	public record AccessControlInfo(String objectName, boolean hasWhereCondition,
			@Nullable String inheritingEntityName) implements Serializable {

		private static final long serialVersionUID = 1L;

		/** Returns whether the access control has an INHERITING CONDITIONS clause */
		public boolean hasInheriting() {
			// Derived only from whether an inheriting entity name was found; a block can therefore
			// report both a WHERE condition and inheritance.
			return inheritingEntityName != null;
		}

	}
}
