package com.melnevo.index.findings.clangtidy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.melnevo.index.findings.clangtidy.ClangTidyOutputParser.ClangTidyResultItem;
import com.melnevo.index.findings.clangtidy.ClangTidyOutputParser.EClangTidyResultCategory;

/** Tests {@link ClangTidyOutputParser}. */
class ClangTidyOutputParserTest {

	/** An error line naming a check and the warnings-as-errors marker gives one error item. */
	@Test
	void parsesErrorLineAndSkipsWarningsAsErrorsMarker() {
		List<ClangTidyResultItem> items = ClangTidyOutputParser
				.parseIssueLine("C:/src/Hello.cpp:2:10: error: return type must be 'int' [clang-diagnostic-main, -warnings-as-errors]");
		assertEquals(1, items.size());
		ClangTidyResultItem item = items.get(0);
		assertEquals(EClangTidyResultCategory.ERROR, item.type);
		assertEquals("C:/src/Hello.cpp", item.sourceFile);
		assertEquals(2, item.lineNumber);
		assertEquals(10, item.lineColumn);
		assertEquals("return type must be 'int'", item.message);
		assertEquals("clang-diagnostic-main", item.checkId);
	}

	/** A warning naming two checks gives two items; a line without a finding gives none. */
	@Test
	void splitsCheckIdsAndIgnoresOtherLines() {
		List<ClangTidyResultItem> items = ClangTidyOutputParser
				.parseIssueLine("a.cpp:6:3: warning: recursion [misc-no-recursion,cert-x]");
		assertEquals(List.of("misc-no-recursion", "cert-x"), items.stream().map(item -> item.checkId).toList());
		assertEquals(EClangTidyResultCategory.GENERIC_ERROR_OR_WARNING, items.get(1).type);
		assertTrue(ClangTidyOutputParser.parseIssueLine("12 warnings generated.").isEmpty());
	}
}
