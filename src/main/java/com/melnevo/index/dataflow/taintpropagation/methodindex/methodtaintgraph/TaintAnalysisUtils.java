package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.utils.TextRegionLocationUtils;

import eu.galriro.check.framework.scanner.IToken;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for the taint analysis.
 */
public final class TaintAnalysisUtils {

	/**
	 * When this system property is set to true, detailed taint analysis logging
	 * is enabled.
	 */
	public static final String ENABLE_DETAILED_TAINT_ANALYSIS_LOG_VM_PARAMETER = "com.melnevo.enableDetailedTaintAnalysisLog";

	/**
	 * The delimiter separating the uniform path from the method name in the method
	 * identifier (see {@link #buildMethodIdentifier}).
	 */
	public static final String METHOD_IDENTIFIER_DELIMITER = "#$!$#";

	/**
	 * Only static helpers live here; any instantiation fails at once.
	 */
	private TaintAnalysisUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the given reference is a field or return value for a field. */
	public static boolean isFieldOrReturnValueForField(TaintGraphReferenceBase reference) {
		if (reference.getType() == TaintGraphReferenceBase.EReferenceType.FIELD) {
			return true;
		}
		// The cast is only reached when the type is METHOD_CALL_RETURN, so it cannot fail for
		// other reference kinds.
		if (reference
				.getType() == TaintGraphReferenceBase.EReferenceType.METHOD_CALL_RETURN
				&&
						((MethodCallReturnValueReference) reference)
								.getReturnValueType() == MethodCallReturnValueReference.EReturnParameterType.FIELD) {
			return true;
		}
		return false;
	}

	/** Creates a text region location for a list of tokens. */
	public static TextRegionLocation createLocationForTokens(
			List<IToken> tokens,
			TokenElementInfo element,
			StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter) {
		// The region spans from the first token's start to the last token's end; an empty list
		// fails on get(0), so callers must pass at least one token.
		return TextRegionLocationUtils
				.createTextRegionLocationForFilteredOffsets(
						element.getUniformPath(),
						tokens.get(0).getOffset(),
						tokens.get(tokens.size() - 1).getEndOffset(),
						offsetTransformer,
						rawLineOffsetConverter);
	}

	/**
	 * Creates a reference name for a source or sink in the form
	 * "variableName@originId:lineNumber".
	 */
	static String getReferenceNameForSourceOrSink(IToken referenceToken, String variableName) {
		// Token line numbers are zero-based, so 1 is added; a token on line index 9 yields
		// "x@path:10".
		return StringUtils.concat(new String[] {
		/* reference name + "@" */variableName, "@",
		/* file name */FileSystemUtils.normalizeSeparators(referenceToken.getOriginId()), ":",
		/* line */String.valueOf(referenceToken.getLineNumber() + 1) }, "");
	}

	/**
	 * Creates a reference name for a source from the outside the system in the form
	 * "variableName@uniformPath:lineNumber".
	 */
	static String getReferenceNameForRfcSource(TextRegionLocation location, String variableName) {
		// The raw start line of the location is used as is, without the +1 applied to token lines.
		return StringUtils.concat(new String[] {
		/* reference name + "@" */variableName, "@",
		/* file name */FileSystemUtils.normalizeSeparators(location.getUniformPath()), ":",
		/* line */String.valueOf(location.getRawStartLine()) }, "");
	}

	/**
	 * Extended debug logging can be enabled by using the VM parameter:
	 * {@link #ENABLE_DETAILED_TAINT_ANALYSIS_LOG_VM_PARAMETER}.
	 */
	public static boolean detailedTaintAnalysisLoggingEnabled() {
		// Reads the JVM system property, so only "-D...=true" (ignoring case) enables it; any
		// other value or absence leaves it off.
		return Boolean.getBoolean(ENABLE_DETAILED_TAINT_ANALYSIS_LOG_VM_PARAMETER);
	}

	/**
	 * Returns a set of all {@link StatementPathElement}s that serve as endpoint of a
	 * flow, i.e. the sinks.
	 */
	public static Set<StatementPathElement> getSinks(List<StatementPathElement> statementPath) {
		// Every index starts as a candidate sink; any index named as some element's predecessor is
		// removed, leaving those nothing follows.
		Set<Integer> potentialSinkIndices = new HashSet<>();

		for (int i = 0; i < statementPath.size(); i++) {
			potentialSinkIndices.add(i);
		}

		for (StatementPathElement pathElement : statementPath) {
			potentialSinkIndices.removeAll(pathElement.getPredecessorPathElements());
		}

		// Returned as a set, so two equal path elements at different indices collapse into one.
		return potentialSinkIndices.stream().map(statementPath::get).collect(Collectors.toSet());
	}

	/**
	 * Builds a method identifier from a uniform path and a method name.
	 */
	public static String buildMethodIdentifier(String uniformPath, String methodName) {
		// The uniform path is followed directly by the delimiter;
		// getUniformPathFromMethodIdentifier splits on the first occurrence, so a method name may
		// contain the delimiter but a path must not.
		return uniformPath + METHOD_IDENTIFIER_DELIMITER + methodName;
	}

	/**
	 * Extracts the uniform path from a method identifier built via
	 * {@link #buildMethodIdentifier}.
	 */
	public static String getUniformPathFromMethodIdentifier(String methodIdentifier) {
		// Identifiers not built by buildMethodIdentifier fail this assertion instead of returning
		// a wrong path.
		CCSMAssert.isTrue(methodIdentifier.contains(METHOD_IDENTIFIER_DELIMITER),
				() -> "Method identifier is invalid since it doesn't contain the expected delimiter '"
						+ METHOD_IDENTIFIER_DELIMITER + "': " + methodIdentifier);
		return StringUtils.getFirstPart(methodIdentifier, METHOD_IDENTIFIER_DELIMITER);
	}

}
