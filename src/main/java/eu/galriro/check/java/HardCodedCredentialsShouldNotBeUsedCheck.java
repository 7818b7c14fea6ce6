package eu.galriro.check.java;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.JavaLanguageFeatureParser;
import eu.galriro.check.framework.util.JavaMethodCallMatcher;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.clike.HardcodedParameterEvaluator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Rule spec for "Hard-coded credentials are security-sensitive".
 */
@Check(id = "java:S6437", languages = { ELanguage.JAVA }, parameters = { 
		ECheckParameter.ABSTRACT_SYNTAX_TREE,
		ECheckParameter.TYPE_RESOLUTION })
public class HardCodedCredentialsShouldNotBeUsedCheck extends CheckImplementationBase {

	/** Relative path to TSV file containing all sensitive method signatures */
	private static final String SENSITIVE_METHODS_TSV_FILE = "HardCodedCredentialsShouldNotBeUsedCheck/sensitive-methods-signatures.tsv";

	/** All sensitive API methods, keyed by (class name, package name) */
	private static final SetMap<Pair<String, String>, SensitiveMethodInfo> METHODS_TO_CHECK_BY_TYPE = new SetMap<>();
	
	/**
	 * Initialize class fields, e.g, METHODS_TO_CHECK_BY_TYPE
	 */
	static {
		// This runs once when the class is loaded. A missing resource or a malformed row will fail
		// class initialization for this check.
		List<SensitiveMethodInfo> sensitiveMethodInfos = readMethodsTsv();
		// Iterate over the `sensitiveMethodInfos` list
		for (SensitiveMethodInfo methodInfo : sensitiveMethodInfos) {
			// Add each `methodInfo` to `METHODS_TO_CHECK_BY_TYPE` under the key `(methodInfo.cls, package name)`
			METHODS_TO_CHECK_BY_TYPE.add(new Pair<>(methodInfo.cls,
					StringUtils.removeLastPart(methodInfo.cls, '.')), methodInfo);
		}
	}

	/** Reads flat list of sensitive methods from TSV file */
	private static @NonNull List<SensitiveMethodInfo> readMethodsTsv() {
		// The TSV resource is resolved relative to this class's package.
		String tsvContent = Resource.of(HardCodedCredentialsShouldNotBeUsedCheck.class,
				SENSITIVE_METHODS_TSV_FILE).getContent();
		List<SensitiveMethodInfo> methods = new ArrayList<>();
		String[] lines = StringUtils.splitLines(tsvContent);
		// Iterate over each `line` in `lines` array using index `i`
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			// if the line is the first line or an empty line, skip it
			if (i == 0 || line.trim().isEmpty()) {
				continue;
			}

			// Each row needs at least four tab-separated columns, otherwise indexing throws during
			// static initialization.
			String[] parts = line.split("\t");
			// A column like "[String, char[]]" becomes ["String", "char[]"]. A parameter type
			// containing a comma inside generics would be split incorrectly.
			List<String> parameterTypes = readTsvArray(parts[2]);
			// Index column values must be integers. For example "[1]" becomes [1], and a
			// non-numeric entry throws NumberFormatException.
			List<Integer> indices = readTsvArray(parts[3]).stream().map(Integer::parseInt).toList();
			// Nested class names given with '$' are turned into the dotted form that the source
			// code uses, e.g. "a.B$C" becomes "a.B.C".
			methods.add(new SensitiveMethodInfo(parts[0].replace('$', '.'), parts[1], parameterTypes, indices));
		}
		return methods;

	}

	/** Reads array column from TSV file */
	private static List<String> readTsvArray(String columnContent) {
		return Arrays.stream(StringUtils.stripSuffix(StringUtils.stripPrefix(columnContent, "["), "]").split(","))
				.map(String::trim).toList();
	}
	
	@Override
	public void execute() throws CheckException {
		// Looking at imports first is a cheap pre-filter. Files that never reference a listed type
		// skip type resolution entirely.
		UnmodifiableList<ShallowEntity> topLevel = context.getAbstractSyntaxTree(getCodeViewOption());
		JavaLanguageFeatureParser.JavaImportInfo importIndex = LanguageFeatureParser.JAVA.computeImportIndex(topLevel);

		// The key is (class name, package name), which is the pair that usesImportedType expects.
		List<Map.Entry<Pair<String, String>, Set<SensitiveMethodInfo>>> relevantEntries = METHODS_TO_CHECK_BY_TYPE.entrySet()
				.stream().filter(e -> importIndex.usesImportedType(e.getKey().getFirst(), e.getKey().getSecond()))
				.toList();

		if (relevantEntries.isEmpty()) {
			return;
		}

		JavaImportSensitiveTypeResolver typeResolver = new JavaImportSensitiveTypeResolver(
				context.getRootEntity(getCodeViewOption()));

		// Iterate over each `entry` in `relevantEntries`
		for (Map.Entry<Pair<String, String>, Set<SensitiveMethodInfo>> entry : relevantEntries) {
			// Iterate over each `sensitiveMethodInfo` in `entry.getValue()`
			for (SensitiveMethodInfo sensitiveMethodInfo : entry.getValue()) {
				// A new matcher is built for every method signature on every file. The matchers
				// are not cached.
				for (JavaMethodCallMatcher.MethodCall methodCall : getMethodCallMatcher(sensitiveMethodInfo).find(context, typeResolver)) {
					// Call the method `checkMethodCall` with `methodCall` and
					// `sensitiveMethodInfo`
					checkMethodCall(methodCall, sensitiveMethodInfo);
				}
			}
		}


	}
	
	/** Returns prepared matcher for a sensitive method */
	private static JavaMethodCallMatcher getMethodCallMatcher(SensitiveMethodInfo sensitiveMethodInfo) {
		// Build a `JavaMethodCallMatcher` object with `create()`
		JavaMethodCallMatcher methodCallMatcher = JavaMethodCallMatcher.create()
				// Set the types of the methodCallMatcher to `sensitiveMethodInfo.cls`
				.onTypes(sensitiveMethodInfo.cls)
				// Set the number of parameters for the method call to `sensitiveMethodInfo.args.size()
				.withParameterCount(sensitiveMethodInfo.args.size())
				// Set `withChainingAllowed` to `true`, indicating that method calls can be chained
				.withChainingAllowed(true);
		// if sensitiveMethodInfo.cls ends with "." followed by sensitiveMethodInfo.name,
		// the sensitive method is a constructor
		if (sensitiveMethodInfo.cls.endsWith("." + sensitiveMethodInfo.name)) {
			// Call the `constructorsAndGetInstanceCalls` method on `methodCallMatcher` and
			// return the result
			return methodCallMatcher.constructorsAndGetInstanceCalls();
		} else {
			// Return `methodCallMatcher` with the specified method name
			return methodCallMatcher.withTargetMethodNames(sensitiveMethodInfo.name);
		}
	}
	
	/**
	 * Checks if a method call includes a hardcoded credential, and stores a finding
	 * if so
	 */
	private void checkMethodCall(JavaMethodCallMatcher.MethodCall methodCall, SensitiveMethodInfo methodInfo) throws CheckException {
		// Iterate over the indices in `methodInfo.indices`
		for (int index : methodInfo.indices) {
			// if index is greater than the number of parameters in methodCall minus 1
			if (index > methodCall.parameters().size() - 1) {
				// Continue to the next iteration of the loop
				continue;
			}
			// Create a `HardcodedParameterEvaluator` object with `methodCall.entity()`,
			// `methodCall.parameters().get(index)`, and `context.getTypeResolution(getCodeViewOption())`
			HardcodedParameterEvaluator parameterEvaluator = new HardcodedParameterEvaluator(methodCall.entity(),
					methodCall.parameters().get(index),
					context.getTypeResolution(getCodeViewOption()));
			// if parameterEvaluator.isHardcodedExpression() returns true
			if (parameterEvaluator.isHardcodedExpression()) {
				// this parameter is hard-coded
				buildFinding("Revoke and change this password, as it is compromised",
						buildLocation().forToken(methodCall.token())).createAndStore();
				// Return from the method execution immediately
				return;
			}

		}

	}

	/**
	 * Relevant information for sensitive method API. TSV format is
	 * [className; methodName; parameters; indices] with indices as 0-based array of
	 * relevant indices
	 */
	@SuppressWarnings("javadoc")
	record SensitiveMethodInfo(@JsonProperty String cls, @JsonProperty String name, @JsonProperty List<String> args,
			@JsonProperty List<Integer> indices) {

		/**
		 * hashCode includes args, which matches equals. Indices are hashed as a set, since equals
		 * ignores their order.
		 */
		@Override
		public int hashCode() {
			// Return the hash code value computed by Objects.hash(cls, name, args, set of indices)
			return Objects.hash(cls, name, args, Set.copyOf(indices));
		}

		/**
		 * Indices are compared as sets together with their size. [0,1] equals [1,0], while [0,0]
		 * against [0,1] differs.
		 */
		@Override
		public boolean equals(Object obj) {
			// if obj is an instance of SensitiveMethodInfo assign it to o
			if (obj instanceof SensitiveMethodInfo o) {
				// if cls, name and args are equal, indices.size()
				// equals o.indices.size() and the set of indices equals the set of o.indices
				return Objects.equals(cls, o.cls) && Objects.equals(name, o.name) && Objects.equals(args, o.args)
						&& indices.size() == o.indices.size()
						&& Set.copyOf(indices).equals(Set.copyOf(o.indices));
			} else {
				// otherwise
				// Return false
				return false;
			}
		}
		
		
	}

}
