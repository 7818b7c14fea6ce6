package com.melnevo.index.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.element_details.PartOfTestCodeDetail;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.core.CheckInstance;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Runs checks of the {@link CheckRegistry} on short files as the {@link CheckProcessor} does: a file is read into a
 * {@link TokenElementInfo}, set on a {@link CheckContext}, and the findings the check stores there are collected.
 */
class CustomChecksTest {

	/** The message of java:S1607 on a test disabled without explanation. */
	private static final String S1607_MESSAGE =
			"Either add an explanation about why this test is skipped or remove the `@Ignore` annotation";

	/** Runs the check with the id on the element and returns the messages of its findings. */
	private static List<String> run(String checkId, TokenElementInfo element) throws Exception {
		CheckRegistry registry = CheckRegistry.getInstance();
		CheckInstance check = registry.instantiateCheck(registry.getChecksInfos().stream()
				.filter(info -> info.getId().equals(checkId)).findFirst().orElseThrow().getIdentifier());
		try (CheckContext context = new CheckContext(null, null)) {
			check.initializeAndSetContext(context);
			context.reset(element);
			context.setCheckInfo(check.getCheckInfo());
			check.execute();
			return context.getUniformPathToFindings().getValues().stream().map(IndexFinding::getMessage).toList();
		}
	}

	private static List<String> run(String checkId, String path, ELanguage language, String code) throws Exception {
		return run(checkId, TokenElementInfo.createWithLocalPreprocessing(path, language, code));
	}

	/** Returns the element of the Java file test/ATest.java with the code, marked as test code. */
	private static TokenElementInfo testCode(String code) {
		return TokenElementInfo.createWithLocalPreprocessing("test/ATest.java", ELanguage.JAVA, false, code, List.of(),
				List.of(new PartOfTestCodeDetail()));
	}

	/** A literal password passed to a sensitive API is reported, a parameter is not. */
	@Test
	void javaHardCodedCredentials() throws Exception {
		String code = "import java.sql.DriverManager;\nclass A {\n void f(String p) throws Exception {\n"
				+ "  DriverManager.getConnection(\"url\", \"user\", %s);\n }\n}\n";
		assertEquals(List.of("Revoke and change this password, as it is compromised"),
				run("java:S6437", "src/A.java", ELanguage.JAVA, code.formatted("\"secret\"")));
		assertEquals(List.of(), run("java:S6437", "src/A.java", ELanguage.JAVA, code.formatted("p")));
	}

	/** An {@code @Ignore}d test is reported. */
	@Test
	void javaIgnoredJUnitTest() throws Exception {
		String code = "import org.junit.Ignore;\nimport org.junit.Test;\nclass ATest {\n %s\n @Test\n public void t() {\n }\n}\n";
		assertEquals(List.of("Avoid disabled JUnit tests"),
				run("cqse-ignored-junit-test", "src/ATest.java", ELanguage.JAVA, code.formatted("@Ignore")));
		assertEquals(List.of(), run("cqse-ignored-junit-test", "src/ATest.java", ELanguage.JAVA, code.formatted("")));
	}

	/** A check targeting test code reports only on files the content updater marked as test code. */
	@Test
	void javaTestCodeCheckRunsOnTestCode() throws Exception {
		String code = "import org.junit.Ignore;\nimport org.junit.Test;\nclass ATest {\n @Ignore\n @Test\n public void t() {\n }\n}\n";
		assertEquals(List.of(S1607_MESSAGE), run("java:S1607", testCode(code)));
		assertEquals(List.of(), run("java:S1607", "src/ATest.java", ELanguage.JAVA, code));
	}

	/** A test disabled with an empty message has no rationale. */
	@Test
	void javaIgnoredTestWithEmptyMessage() throws Exception {
		String code = "import org.junit.Ignore;\nimport org.junit.Test;\nclass ATest {\n @Ignore(\"\")\n @Test\n public void t() {\n }\n}\n";
		assertEquals(List.of(S1607_MESSAGE), run("java:S1607", testCode(code)));
	}

	/** Literals other than the allowed ones are reported in C. */
	@Test
	void cForbiddenLiterals() throws Exception {
		assertEquals(List.of("`42` should be defined in separate file", "`\"hello\"` should be defined in separate file"),
				run("cqse-forbidden-literals", "src/a.c", ELanguage.C,
						"int f(void) {\n  return 42;\n}\nconst char* g(void) { return \"hello\"; }\n"));
		assertEquals(List.of(), run("cqse-forbidden-literals", "src/a.c", ELanguage.C, "int f(void) {\n  return 1;\n}\n"));
	}

	/** A static declaration and a definition without static of the same C function are both reported. */
	@Test
	void cConflictingLinkage() throws Exception {
		String code = "static int f(void);\n%s int f(void) {\n return 0;\n}\n";
		assertEquals(List.of("`f` has conflicting linkage declarations", "`f` has conflicting linkage declarations"),
				run("cqse-consistent-storage-class-modifier", "src/a.c", ELanguage.C, code.formatted("")));
		assertEquals(List.of(),
				run("cqse-consistent-storage-class-modifier", "src/a.c", ELanguage.C, code.formatted("static")));
	}

	/** A C# condition that is always true is reported. */
	@Test
	void csConstantCondition() throws Exception {
		String code = "class A {\n void F(int x) {\n  if (%s == 1) {\n  }\n }\n}\n";
		assertEquals(List.of("Constant condition (1 == 1 equivalent to true)"),
				run("cqse-constant-condition", "src/A.cs", ELanguage.CS, code.formatted("1")));
		assertEquals(List.of(), run("cqse-constant-condition", "src/A.cs", ELanguage.CS, code.formatted("x")));
	}

	/** A C condition joined with a hexadecimal zero is always false. */
	@Test
	void cHexZeroConstantCondition() throws Exception {
		assertEquals(List.of("Constant condition (0x0 && x equivalent to false)"), run("cqse-constant-condition",
				"src/a.c", ELanguage.C, "void f(int x) {\n  if (0x0 && x) {\n  }\n}\n"));
	}

	/** An ABAP CATCH block without statements is reported. */
	@Test
	void abapEmptyCatchBlock() throws Exception {
		String code = "REPORT zprog.\nTRY.\n  WRITE 'a'.\nCATCH cx_root.\n%sENDTRY.\n";
		String path = "src/zprog/PROG/ZPROG/zprog.abap";
		assertEquals(List.of("Empty `CATCH` block"),
				run("cqse-empty-abap-catch-block", path, ELanguage.ABAP, code.formatted("")));
		assertEquals(List.of(),
				run("cqse-empty-abap-catch-block", path, ELanguage.ABAP, code.formatted("  WRITE 'b'.\n")));
	}

	/** An Objective-C file with the Objective-C++ extension is reported. */
	@Test
	void objectiveCFileExtension() throws Exception {
		String code = "@interface A\n@end\n";
		assertEquals(List.of("Objective-C source files and headers should use file extensions specific to Objective-C: h, m"),
				run("cqse-objc-inconsistent-extension", "src/a.mm", ELanguage.OBJECTIVE_C, code));
		assertEquals(List.of(), run("cqse-objc-inconsistent-extension", "src/a.m", ELanguage.OBJECTIVE_C, code));
	}

	/** A Matlab variable that is assigned but never read is reported. */
	@Test
	void matlabUnusedVariable() throws Exception {
		String code = "function r = f(a)\nb = 2;\nr = %s;\nend\n";
		assertEquals(List.of("Unused variable or parameter: b"),
				run("cqse-matlab-unused-vars", "src/f.m", ELanguage.MATLAB, code.formatted("a")));
		assertEquals(List.of(), run("cqse-matlab-unused-vars", "src/f.m", ELanguage.MATLAB, code.formatted("a + b")));
	}

	/** A DOMValidateContext (known through the type tracker) with secure validation switched off is reported. */
	@Test
	void javaXmlSignatureValidationWithTypeResolution() throws Exception {
		String code = "import javax.xml.crypto.dsig.dom.DOMValidateContext;\nclass A {\n void f(java.security.Key k, org.w3c.dom.Node n) {\n"
				+ "  DOMValidateContext c = new DOMValidateContext(k, n);\n  c.setProperty(\"org.jcp.xml.dsig.secureValidation\", %s);\n }\n}\n";
		assertEquals(List.of("Enable secure XML signature validation"),
				run("java:S6377", "src/A.java", ELanguage.JAVA, code.formatted("false")));
		assertEquals(List.of(), run("java:S6377", "src/A.java", ELanguage.JAVA, code.formatted("true")));
	}

	/** A Python variable compared with itself is reported by the cross-language check. */
	@Test
	void pythonComparisonWithSelf() throws Exception {
		String code = "def f(x, y):\n    if x == %s:\n        return 1\n    return 0\n";
		assertEquals(List.of("`x` is compared with itself"), run("cqse-avoid-object-reference-comparison-with-self",
				"src/a.py", ELanguage.PYTHON, code.formatted("x")));
		assertEquals(List.of(), run("cqse-avoid-object-reference-comparison-with-self", "src/a.py", ELanguage.PYTHON,
				code.formatted("y")));
	}
}
