package com.melnevo.service.testgap.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoLineCoverage;
import com.melnevo.index.report.coverage.IstanbulJsonReportParser.IstanbulJson;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testgap.javascript.JavaScriptSourceMappingIndex;
import com.melnevo.service.framework.util.BodyPartWrapper;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap;
import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMapUtils;

import jakarta.ws.rs.BadRequestException;

/**
 * The Istanbul coverage upload: the service reads the Istanbul JSON of a generated file, maps each executed function
 * through the source map of the program version to its method in the original file and covers that method's own
 * lines.
 */
class IstanbulCoverageUploadTest {

	private static final String CART = "src/cart.js";

	private final JavaScriptSourceMappingIndex sourceMaps = new JavaScriptSourceMappingIndex(new InMemoryStore());

	private final PathLookupIndex pathLookup = new PathLookupIndex(new InMemoryStore());

	private final TokenElementIndex tokenElements = new TokenElementIndex(new InMemoryStore());

	/** The upload service, reading its indexes from memory instead of the project's storage. */
	private final IstanbulSourceMappedCoverageUploadService service = new IstanbulSourceMappedCoverageUploadService() {
		@Override
		protected <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass,
				@Nullable HistoryAccessOption historyAccessOption) {
			return indexClass.cast(indexClass == PathLookupIndex.class ? pathLookup : sourceMaps);
		}

		@Override
		protected <T extends IProjectIndexWithDynamicName> T openProjectIndex(Class<T> indexClass, String indexName,
				@Nullable HistoryAccessOption historyAccessOption) {
			return indexClass.cast(tokenElements);
		}
	};

	/**
	 * Of two functions of the generated file, only the executed one counts; it maps to the method on lines 1-3 of the
	 * original file, whose lines but the closing brace are covered (method accurate).
	 */
	@Test
	void executedFunctionCoversItsMethodInTheOriginalFile() throws Exception {
		String original = """
				function add(a, b) {
				  return a + b;
				}
				function unused() {
				  return 0;
				}
				""";
		tokenElements.setTokenElement(CART,
				TokenElementInfo.createWithLocalPreprocessing(CART, ELanguage.JAVASCRIPT, original));
		pathLookup.addPaths(List.of(CART));
		// the generated file has the original's lines (each line's column 0 maps to the same line of cart.js)
		JavaScriptSourceMap sourceMap = JsonUtils.deserializeFromJson("""
				{"version": 3, "file": "dist/bundle.js", "sources": ["webpack:///./src/cart.js"],
				 "mappings": "AAAA;AACA;AACA;AACA;AACA;AACA"}""", JavaScriptSourceMap.class);
		sourceMap.setDecodedMapping(JavaScriptSourceMapUtils.decodeSourceMap(sourceMap.getMappings()));
		sourceMaps.putMapping("1.0", "dist/bundle.js", sourceMap);

		Set<IstanbulJson> reports = service.parseReport(new BodyPartWrapper("coverage.json", """
				{"dist/bundle.js": {"path": "dist/bundle.js",
				  "fnMap": {
				   "0": {"name": "add", "decl": {"start": {"line": 1, "column": 9}, "end": {"line": 1, "column": 12}},
				         "loc": {"start": {"line": 1, "column": 19}, "end": {"line": 3, "column": 1}}, "line": 1},
				   "1": {"name": "unused", "decl": {"start": {"line": 4, "column": 9}, "end": {"line": 4, "column": 15}},
				         "loc": {"start": {"line": 4, "column": 20}, "end": {"line": 6, "column": 1}}, "line": 4}},
				  "f": {"0": 3, "1": 0}, "statementMap": {}, "s": {}},
				 "metaData": {"programVersion": "0.9"}}"""));
		VersionBasedExternalUploadServiceQueryOptions parameters = new VersionBasedExternalUploadServiceQueryOptions();
		parameters.setVersion("1.0");

		List<ExternalAnalysisImportInfoLineCoverage> infos = service
				.doMappingAndCreateImportInfos(HistoryAccessOption.readTimestampUnbranched(5000), reports, parameters)
				.filterByType(ExternalAnalysisImportInfoLineCoverage.class);
		assertEquals(List.of(CART), infos.stream().map(info -> info.getUniformPath()).toList());
		LineCoverageInfo coverage = infos.get(0).getData();
		assertEquals(List.of(1, 2), coverage.getFullyCoveredLines().asSortedList());
		assertTrue(coverage.isMethodAccurate());
	}

	/** With the version given, a report without meta data is mapped through that version's source map. */
	@Test
	void reportWithoutMetaDataUsesGivenVersion() throws Exception {
		tokenElements.setTokenElement(CART, TokenElementInfo.createWithLocalPreprocessing(CART, ELanguage.JAVASCRIPT,
				"function add(a, b) {\n  return a + b;\n}\n"));
		pathLookup.addPaths(List.of(CART));
		JavaScriptSourceMap sourceMap = JsonUtils.deserializeFromJson("""
				{"version": 3, "file": "dist/bundle.js", "sources": ["webpack:///./src/cart.js"],
				 "mappings": "AAAA;AACA;AACA"}""", JavaScriptSourceMap.class);
		sourceMap.setDecodedMapping(JavaScriptSourceMapUtils.decodeSourceMap(sourceMap.getMappings()));
		sourceMaps.putMapping("1.0", "dist/bundle.js", sourceMap);
		Set<IstanbulJson> reports = service.parseReport(new BodyPartWrapper("coverage.json", """
				{"dist/bundle.js": {"path": "dist/bundle.js",
				  "fnMap": {"0": {"name": "add", "decl": {"start": {"line": 1, "column": 9}, "end": {"line": 1, "column": 12}},
				         "loc": {"start": {"line": 1, "column": 19}, "end": {"line": 3, "column": 1}}, "line": 1}},
				  "f": {"0": 1}, "statementMap": {}, "s": {}}}"""));
		VersionBasedExternalUploadServiceQueryOptions parameters = new VersionBasedExternalUploadServiceQueryOptions();
		parameters.setVersion("1.0");

		assertEquals(List.of(CART), service
				.doMappingAndCreateImportInfos(HistoryAccessOption.readTimestampUnbranched(5000), reports, parameters)
				.filterByType(ExternalAnalysisImportInfoLineCoverage.class).stream().map(info -> info.getUniformPath())
				.toList());
	}

	/** A report that is no Istanbul JSON is refused as a bad request. */
	@Test
	void unparsableReportIsRefused() {
		assertThrows(BadRequestException.class,
				() -> service.parseReport(new BodyPartWrapper("coverage.json", "[1, 2]")));
	}
}
