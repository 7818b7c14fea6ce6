package com.melnevo.index.resource.element_details;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** The code scope that an element belongs to. Elements without this detail belong to the default code scope. */
@ExportToTypeScript
@IndexValueClass
public class CodeScopeDetail extends TokenElementDetailBase {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final CodeScopeName codeScopeName;

	/** Constructor. */
	@JsonCreator
	public CodeScopeDetail(@JsonProperty CodeScopeName codeScopeName) {
		this.codeScopeName = Objects.requireNonNull(codeScopeName, "codeScopeName");
	}

	/** Returns the name of the code scope. */
	public CodeScopeName getCodeScopeName() {
		return codeScopeName;
	}

	/** Returns the code scope of the element: the one of its detail, or the default code scope. */
	public static CodeScopeName getCodeScopeNameFromTokenElement(BasicTokenElementInfo element) {
		return element.getFirstDetailOfType(CodeScopeDetail.class).map(CodeScopeDetail::getCodeScopeName)
				.orElse(CodeScopeName.DEFAULT);
	}

	/** Checks that the element has at most one code scope detail, as it can belong to one code scope only. */
	public static void verifyCodeScopeDetail(BasicTokenElementInfo element) {
		long count = element.getDetails().stream().filter(CodeScopeDetail.class::isInstance).count();
		if (count > 1) {
			throw new IllegalArgumentException(
					"Element " + element.getUniformPath() + " has " + count + " code scope details instead of one.");
		}
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CodeScopeDetail detail && codeScopeName.equals(detail.codeScopeName);
	}

	@Override
	public int hashCode() {
		return codeScopeName.hashCode();
	}

	@Override
	public String toString() {
		return "Code scope " + codeScopeName.name();
	}
}
