package com.melnevo.index.findings.clangtidy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.element_details.HiddenTokenElementDetail;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;

/**
 * Shallow representation of a {@link BasicTokenElementInfo} holding some of its properties.
 * These include the token element's text content, a flag to determine if it represents a resource that is hidden from
 * assessment, its uniform path, its language and its code scope name.
 */
public record ShallowCodeFileRepresentation(
		@JsonProperty String uniformPath,
		@JsonProperty String textContent,
		@JsonProperty ELanguage language,
		@JsonProperty boolean isHidden,
		@JsonProperty CodeScopeName codeScopeName
) {

	/**
	 * isHidden is true whenever the element carries any HiddenTokenElementDetail, regardless of
	 * its contents.
	 */
	public static ShallowCodeFileRepresentation fromBasicTokenElementInfo(
			BasicTokenElementInfo element) {
		// Copies only the listed properties, so the resulting record can be serialized via Jackson
		// without the full element.
		return new ShallowCodeFileRepresentation(
				element.getUniformPath(),
				element.getText(),
				element.getLanguage(),
				element.getFirstDetailOfType(HiddenTokenElementDetail.class).isPresent(),
				CodeScopeDetail.getCodeScopeNameFromTokenElement(element)
		);
	}
}
