package com.melnevo.index.tests.extractor;

import com.melnevo.index.resource.TokenElementInfo;

/**
 * The input of a {@link ITestCaseExtractionStrategy} for a single file: its uniform path and its token element (content,
 * tokens and shallow entities).
 */
public class TokenElementTransformContext {

	/** The uniform path of the file. */
	private final String uniformPath;

	/** The token element of the file. */
	private final TokenElementInfo tokenElementInfo;

	/** Constructor. */
	public TokenElementTransformContext(String uniformPath, TokenElementInfo tokenElementInfo) {
		this.uniformPath = uniformPath;
		this.tokenElementInfo = tokenElementInfo;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the token element of the file. */
	public TokenElementInfo getTokenElementInfo() {
		return tokenElementInfo;
	}
}
