package eu.galriro.check.java;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.JavaMethodCallMatcher;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.clike.HardcodedParameterEvaluator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

@Check(id = "java:S6437", languages = ELanguage.JAVA,
		parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION})
public class HardCodedCredentialsShouldNotBeUsedCheck extends CheckImplementationBase {

	// One row of the sensitive-method table: declaring class, method name, parameter types and the
	// zero-based argument positions that carry a credential.
	record SensitiveMethodInfo(@JsonProperty("cls") String cls, @JsonProperty("name") String name,
			@JsonProperty("args") List<String> args,
			@JsonProperty("indices") List<Integer> indices) {
		/**
		 * Hashes the same fields equals compares, args included, so entries differing only in
		 * parameter types stay apart in a set.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(cls, name, args, new HashSet<>(indices));
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof SensitiveMethodInfo other) {
				// Indices compare as sets of equal size: [1, 2] equals [2, 1], but [1, 1] against
				// [1, 2] fails because the sets differ.
				return Objects.equals(cls, other.cls) && Objects.equals(name, other.name) &&
						Objects.equals(args, other.args) && indices.size() == other.indices.size() &&
						new HashSet<>(indices).equals(new HashSet<>(other.indices));
			}
			return false;
		}
	}

	// Keyed by the package part of the class name, so "a.b.Foo" is stored under "a.b" and import
	// matching can go by package.
	private static final SetMap<String, SensitiveMethodInfo> METHODS_TO_CHECK_BY_NAMESPACE =
			new SetMap<>();

	private static final String SENSITIVE_METHODS_TSV_FILE =
			HardCodedCredentialsShouldNotBeUsedCheck.class.getSimpleName() + "/" +
					"sensitive-methods-signatures.tsv";

	// Read TSV file and populate the set of class->methods to check
	static {
		var sensitiveMethodInfos = readMethodsTsv();
		for (SensitiveMethodInfo methodInfo : sensitiveMethodInfos) {
			// For a constructor row the class ends in the constructor name, so removing the last
			// part still yields the package.
			METHODS_TO_CHECK_BY_NAMESPACE.add(
					StringUtils.removeLastPart(methodInfo.cls, '.'),
					methodInfo);
		}
	}

	// Columns are class, name, parameter array and index array, separated by tabs; a row with
	// fewer than four columns throws, which aborts class initialization.
	private static @NonNull List<SensitiveMethodInfo> readMethodsTsv() {
		var tsvContent = Resource.of(HardCodedCredentialsShouldNotBeUsedCheck.class,
				SENSITIVE_METHODS_TSV_FILE).getContent();

		List<SensitiveMethodInfo> methods = new ArrayList<SensitiveMethodInfo>();

		var lines = StringUtils.splitLines(tsvContent);
		for (int i = 0; i < lines.length; i++) {
			var line = lines[i];

			// skip header
			if (i == 0) {
				continue;
			}

			// skip empty line
			if (line.trim().isEmpty()) {
				continue;
			}

			var parts = line.split("\t");

			var parameterTypes = readTsvArray(parts[2]);
			// A non-numeric or blank index throws NumberFormatException; an empty "[]" column
			// gives "" and fails here.
			var indices = readTsvArray(parts[3]).stream().map(Integer::parseInt).toList();

			methods.add(new SensitiveMethodInfo(parts[0], parts[1], parameterTypes, indices));
		}

		return methods;
	}

	// Returns a list of strings from stringified arrays from our methods
	// TSV file, i.e. "[a, b, c]" becomes ["a", "b", "c"].
	private static List<String> readTsvArray(String columnContent) {
		// "[a, b]" becomes ["a", "b"]; "[]" yields one empty string rather than an empty list.
		return Arrays.stream(StringUtils
						.stripSuffix(StringUtils.stripPrefix(columnContent, "["), "]").split(","))
				.map(String::trim).toList();
	}

	@Override
	public void execute() throws CheckException {

		// check for relevant imports in this Java file. If none found,
		// then skip the check.
		List<String> imports =
				LanguageFeatureParser.JAVA.getImportsAndFullNamespaceVariables(getRootChildren());
		UnmodifiableSet<String> allNamespaces = METHODS_TO_CHECK_BY_NAMESPACE.getKeys();

		// Get the relevant imports in this file, e.g.:
		// ["jen.file.*",
		// "org.apache.oozie.service.Services",
		// "java.io.File",
		// "package.foo.test.SensitiveClass.SensitiveFoo",
		// "com.other.pkg.*"]
		// The following code will filter this list to:
		// ["jen.file",
		// "package.foo.test.SensitiveClass",
		// "com.other.pkg"]
		Set<String> relevantImportsInFile =
				imports.stream().filter(importedNamespace -> allNamespaces.contains(
								StringUtils.removeLastPart(
										StringUtils.stripSuffix(importedNamespace, "*"), '.')))
						.map(namespace -> StringUtils.removeLastPart(
								StringUtils.stripSuffix(namespace, "*"), '.'))
						.collect(Collectors.toSet());

		// No import reaches a listed package, so no sensitive call can be resolved and type
		// resolution is skipped.
		if (relevantImportsInFile.isEmpty()) {
			return;
		}

		// Get the type resolver and use it for finding the correct
		// sensitive methods usages. The resolver will resolve the type of a
		// variable by taking into account the imports of the file
		JavaImportSensitiveTypeResolver typeResolver =
				new JavaImportSensitiveTypeResolver(context.getRootEntity(getCodeViewOption()));

		// for each matching relevant file import's namespace
		for (String relevantImport : relevantImportsInFile) {
			// Only the keys found in this file are visited, so a package with many entries costs
			// nothing unless imported.
			for (SensitiveMethodInfo sensitiveMethodInfo : METHODS_TO_CHECK_BY_NAMESPACE.getCollectionOrEmpty(
					relevantImport)) {

				// find all method calls which match our method and
				// type-resolve arguments
				JavaMethodCallMatcher methodCallMatcher = getMethodCallMatcher(sensitiveMethodInfo);
				List<JavaMethodCallMatcher.MethodCall> findings = methodCallMatcher.find(context, typeResolver);

				for (JavaMethodCallMatcher.MethodCall finding : findings) {
					checkMethodCall(finding, sensitiveMethodInfo);
				}
			}
		}
	}

	private static JavaMethodCallMatcher getMethodCallMatcher(
			SensitiveMethodInfo sensitiveMethodInfo) {
		// Matches on argument count only, not on the listed parameter types, so overloads with the
		// same arity all match.
		var methodCallMatcher =
				JavaMethodCallMatcher.create().onTypes(sensitiveMethodInfo.cls).withParameterCount(
								sensitiveMethodInfo.args.size())
						.allowChaining(true);

		// constructor detection
		if (sensitiveMethodInfo.cls.endsWith("." + sensitiveMethodInfo.name)) {
			return methodCallMatcher.constructors(true);
		}

		return methodCallMatcher.withTargetMethodNames(sensitiveMethodInfo.name);
	}

	private void checkMethodCall(JavaMethodCallMatcher.MethodCall methodCall, SensitiveMethodInfo methodInfo)
			throws CheckException {
		for (var index : methodInfo.indices) {
			// A listed index past the actual argument count is skipped instead of throwing.
			if (index > methodCall.parameters().size() - 1) {
				continue;
			}

			HardcodedParameterEvaluator parameterEvaluator = new HardcodedParameterEvaluator(
					methodCall.statement(), methodCall.parameters().get(index),
					context.getTypeResolution(getCodeViewOption()));

			if (parameterEvaluator.isHardcodedExpression()) {
				buildFinding("Revoke and change this password, as it is compromised",
						buildLocation().forToken(methodCall.token())).createAndStore();
				// One finding per call is enough, so later credential arguments of the same call
				// are not checked.
				return;
			}
		}
	}
}
