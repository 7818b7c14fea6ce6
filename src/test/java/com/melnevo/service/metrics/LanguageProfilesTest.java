package com.melnevo.service.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;

import com.melnevo.ui.RunningServer;

import tools.jackson.databind.JsonNode;

/**
 * Git projects of ABAP, Go, PL/SQL, Python, Kotlin and Objective-C whose jobs ran on the languages' profiles, and
 * projects of several languages on the Java profile for the cyclomatic complexity and the code search.
 */
class LanguageProfilesTest {

	private static final RunningServer SERVER = RunningServer.get();

	/**
	 * The metric table of an ABAP folder answers with its file's values and the SAP creation date, empty for a file
	 * from Git.
	 */
	@Test
	void abapMetricTable() throws Exception {
		createProject("lang-abap", "ABAP (default)", "**.abap",
				Map.of("src/zshop.prog.abap", "REPORT zshop.\nDATA lv_total TYPE i.\nlv_total = 1.\nWRITE lv_total.\n"));
		JsonNode metrics = metricTable("lang-abap").at("/pathSummary/metrics");
		assertEquals(1.0, metrics.at("/0/value").asDouble(), metrics::toString);
		assertTrue(metrics.valueStream().anyMatch(metric -> metric.get("displayName").asString()
				.equals("Creation Date") && metric.get("value").isNull()), metrics::toString);
	}

	/** A Go function declaring its variable with := keeps its body (lines 3 to 17) and its nesting depth of 5. */
	@Test
	void goShortVariableDeclaration() throws Exception {
		createProject("lang-go", "Go (default)", "**.go", Map.of("src/shop.go", """
				package shop

				func Sum(items []int) int {
					total := 0
					for _, a := range items {
						if a > 0 {
							for b := 0; b < a; b++ {
								if b > 1 {
									if b > 2 {
										total += b
									}
								}
							}
						}
					}
					return total
				}
				"""));
		JsonNode method = JsonUtils.deserializeFromJson(
				GitProjectMetricsTest.get("projects/lang-go/", "code/src%2Fshop.go/methods")).at("/0");
		assertEquals(3, method.at("/lineBasedRegion/start").asInt(), method::toString);
		assertEquals(17, method.at("/lineBasedRegion/end").asInt(), method::toString);
		assertTrue(findings("lang-go").contains("\"message\":\"Violation of nesting depth threshold of 3: 5\""));
	}

	/**
	 * With the hierarchical profiler on, the PL/SQL packages' procedures are mapped to their files; the procedure
	 * nested 5 deep and the uncommented function of the package specification have their findings.
	 */
	@Test
	void plsqlPackages() throws Exception {
		String profile = SERVER.getAsAdmin("analysis-profiles/PL%2FSQL%20(default)").body()
				.replace("\"name\":\"PL/SQL (default)\"", "\"name\":\"lang-plsql\"")
				.replace("\"tools\":[\"MELNEVO\"]", "\"tools\":[\"MELNEVO\",\"PLSQL_HPROF\"]");
		HttpResponse<String> created = SERVER.send(SERVER.request("analysis-profiles").header("Content-Type",
				"application/json").POST(BodyPublishers.ofString(profile)), "admin:" + SERVER.adminKey);
		assertEquals(204, created.statusCode(), created.body());
		createProject("lang-plsql", "lang-plsql", "**.pks, **.pkb, **.sql", Map.of("src/billing.pks", """
				CREATE OR REPLACE PACKAGE billing AS
				  -- Adds an item.
				  PROCEDURE add_item(p_id NUMBER);
				  FUNCTION total RETURN NUMBER;
				END billing;
				/
				""", "src/billing.pkb", """
				CREATE OR REPLACE PACKAGE BODY billing AS
				  PROCEDURE add_item(p_id NUMBER) IS
				    v_count NUMBER := 0;
				  BEGIN
				    IF p_id > 0 THEN
				      FOR i IN 1..p_id LOOP
				        WHILE v_count < i LOOP
				          IF MOD(i, 2) = 0 THEN
				            CASE v_count
				              WHEN 1 THEN
				                v_count := v_count + 2;
				              ELSE
				                v_count := v_count + 1;
				            END CASE;
				          END IF;
				        END LOOP;
				      END LOOP;
				    ELSIF p_id < 0 THEN
				      v_count := -1;
				    END IF;
				  EXCEPTION
				    WHEN OTHERS THEN
				      NULL;
				  END add_item;

				  FUNCTION total RETURN NUMBER IS
				  BEGIN
				    RETURN 1;
				  END total;
				END billing;
				/
				""", "src/stock.pkb", """
				CREATE OR REPLACE PACKAGE BODY stock AS
				  PROCEDURE take IS
				  BEGIN
				    NULL;
				  END take;
				END stock;
				/
				""", "src/hello.sql", """
				CREATE OR REPLACE PROCEDURE hello AS
				BEGIN
				  dbms_output.put_line('hello');
				END hello;
				/
				"""));
		String mappings = GitProjectMetricsTest.get("projects/lang-plsql/", "plsql/debug/mappings");
		assertTrue(mappings.contains("BILLING;src/billing.pkb") && mappings.contains("STOCK;src/stock.pkb"), mappings);
		String findings = findings("lang-plsql");
		assertTrue(findings.contains("\"message\":\"Violation of nesting depth threshold of 3: 5\""), findings);
		assertTrue(findings.contains("\"message\":\"Interface comment missing for method total\""), findings);
		assertTrue(!findings.contains("method add_item"), findings);
	}

	/**
	 * On each language's default profile, the interface comment finding names the undocumented public entities, not
	 * documented ones (a Java member documented before its annotation, a Matlab function with a help line before it),
	 * nor {@code @Override} methods or non-public ones (Go's unexported names, C's static functions, C++'s private
	 * members, Groovy's private members, Matlab's private methods, Objective-C's implementations). Go declaration
	 * groups count as their declarations, each documented by a comment before it or the group; a documented
	 * {@code typedef struct} is not reported; neither an Objective-C class extension and its properties nor what a C++
	 * anonymous namespace holds is public; a Rust item documented before, between or after its attributes is
	 * documented. In a TSX file with a shebang line (no finding), the code after a generic arrow function (also with a
	 * default or const type parameter), function type, call or construct signature or element (also one with the text
	 * "(note): it's here", no literal) is read, documented overloads (with object return types, an async
	 * implementation or in a class) and a documented decorated class (also with type arguments) are documented,
	 * undocumented overloads reported once, and ES private members ({@code #secret}), decorated private members and
	 * private arrow fields are not public. A JavaScript function expression or arrow function is documented by the
	 * comment before the declaration, assignment, object member or {@code export default} holding it; a callback or
	 * immediately invoked function needs none. In the TSX file, the code after a call signature with comments before it
	 * (also after a member without ";") is read too.
	 */
	@Test
	void interfaceCommentCompleteness() throws Exception {
		String[][] cases = { { "Java (default)", "Box.java", "/** Box. */\n@Deprecated\npublic class Box {\n\t@Deprecated"
				+ "\n\tpublic int size;\n\t@Override\n\tpublic String toString() {\n\t\treturn \"\";\n\t}\n}\n",
				"attribute size" },
				{ "Matlab (default)", "Box.m", "% BOX is a box.\nclassdef Box\n  methods\n    % AREA computes the area.\n"
						+ "    function a = area(obj)\n      a = 1;\n    end\n    function v = volume(obj)\n      v = 1;\n"
						+ "    end\n  end\n  methods (Access = private)\n    function h = helper(obj)\n      h = 0;\n"
						+ "    end\n  end\nend\n", "method volume" },
				{ "Go (default)", "shop.go", "package shop\n\n// Box is a box.\ntype Box struct {\n\tWidth int\n}\n\n"
						+ "type hidden struct{}\n\nfunc Area(b Box) int {\n\treturn b.Width\n}\n\nfunc helper() int {"
						+ "\n\treturn 0\n}\n", "method Area" },
				{ "C++ (default)", "box.h", "/** A box. */\nclass Box {\npublic:\n\tint area();\nprivate:\n"
						+ "\tint secret();\n};\n", "method area" },
				{ "JavaScript/TypeScript (default)", "box.ts", "/** A box. */\nexport interface Box {\n\twidth: number;\n}"
						+ "\nexport type Size = number;\nexport enum Color { Red }\n", "type Color, type Size" },
				{ "C (default)", "box.c", "int area(int w) {\n\treturn w;\n}\n\nstatic int helper(int w) {\n"
						+ "\treturn w;\n}\n", "method area" },
				{ "Objective-C (default)", "Box.h", "/** A box. */\n@interface Box : NSObject\n@property int width;\n"
						+ "@end\n\n@implementation Box\n- (int)helper {\n\treturn 1;\n}\n@end\n", "attribute width" },
				{ "Groovy (default)", "Box.groovy", "/** A box. */\nclass Box {\n\tint area() {\n\t\treturn 1\n\t}\n"
						+ "\tprivate int helper() {\n\t\treturn 0\n\t}\n}\n", "method area" },
				{ "PL/SQL (default)", "hello.sql", "CREATE OR REPLACE PROCEDURE hello AS\nBEGIN\n  NULL;\nEND hello;\n/\n",
						"method hello" },
				{ "Go (default)", "groups.go", "package shop\n\n// Colors.\nconst (\n\tRed = 1\n\tblue = 2\n)\n\n"
						+ "var (\n\t// Count counts.\n\tCount int\n\tTotal = Count +\n\t\tlimit\n\thidden = 3\n)\n\n"
						+ "type (\n\tPoint struct {\n\t\tX int\n\t}\n\tinner int\n)\n", "attribute Total, type Point" },
				{ "C (default)", "point.c", "/** A point. */\ntypedef struct tagPoint { /** X. */ int x; } Point;\n"
						+ "typedef struct { /** H. */ int h; } Height;\n", "type typedef" },
				{ "Objective-C (default)", "Wallet.m", "/** A size. */\ntypedef struct { /** W. */ int w; } Size;\n"
						+ "@interface Wallet ()\n@property int secret;\n@end\n@interface Ledger : NSObject\n@end\n",
						"type Ledger" },
				{ "C++ (default)", "count.cpp", "namespace {\nint call_count = 0;\nvoid helper();\n}\n"
						+ "int total();\n", "method total" },
				{ "lang-rust", "point.rs", "#![allow(dead_code)]\n/// A point.\n#[derive(Debug, Clone)]\n"
						+ "pub struct Point {\n    /// X.\n    pub x: i32,\n}\n#[derive(Debug)]\n/// Late.\n"
						+ "pub struct Late;\n\nimpl Point {\n    /// The origin.\n    #[inline]\n"
						+ "    pub fn origin() -> i32 { 0 }\n    #[inline]\n    /// Between.\n    #[must_use]\n"
						+ "    pub fn half() -> i32 { 0 }\n    #[inline]\n    pub fn unit() -> i32 { 1 }\n}\n",
						"method unit" }, { "JavaScript/TypeScript (default)", "shop.tsx", """
						#!/usr/bin/env node
						/** Identity. */
						export const identity = <T,>(x: T): T => x;
						/** Maps. */
						export type Mapper = <T>(x: T) => T;
						/** Renders. */
						export interface Renderer {
							render: <T>(item: T) => string; // renders
							/** Calls. */
							<T>(x: T): T;
							new <T>(x: T): Renderer;
							size: number // entries
							<T>(x: T, y: T): T;
						}
						/** Notes. */
						export function notes(items: string[]) {
							return items.map((i) => <b>(note): it's here</b>);
						}
						/** Defaults. */
						export const def = <T = string>(x: T) => x;
						/** Constants. */
						export const con = <const T,>(x: T) => x;
						/** Shapes. */
						export function shape(a: string): { s: string };
						export function shape(a: any): { s: string } {
							return { s: a };
						}
						/** Loads. */
						export function load(a: string): Promise<string>;
						export async function load(a: any) {
							return a;
						}
						/** Shows. */
						export function show(items: string[]) {
							return <Select<string> items={items} />;
						}
						/** Overloaded. */
						export function over(a: string): string;
						export function over(a: any): any {
							return a;
						}
						export function bare(a: string): string;
						export function bare(a: any): any {
							return a;
						}
						/** The root view. */
						@Component({
							selector: 'app-root'
						})
						export class AppComponent {
							#secret = 1;
							static #count = 0;
							#bump() { return this.#secret; }
							get #value() { return 1; }
							/** Areas. */
							area(): number;
							area(scale = 1): number { return scale; }
							plain(): number;
							plain(a?: number): number { return a; }
							@Input() private hidden = 1;
							@HostListener('click') private onClick() { }
							private onResize = (e) => { };
						}
						/** The view. */
						@Options<View>({ name: 'view' })
						export class View {
						}
						@Injectable()
						export class Bare {
						}
						""", "method bare, method plain, type Bare" },
				{ "JavaScript/TypeScript (default)", "shop.js", """
						/** Renders. */
						export const Button = (props) => {
							return props;
						};
						exports.handler = async (event) => {
							return event;
						};
						/** The store. */
						module.exports = {
							/** Saves. */
							save: function (x) {
								return x;
							},
							load: (x) => {
								return x;
							},
						};
						/** Logs. */
						export default function () {
							items.forEach((item) => {
								console.log(item);
							});
						}
						describe('total', () => {
							it('adds', () => {
								(function () {
									init();
								})();
							});
						});
						""", "method handler, method load" } };
		String rust = "{\"name\":\"lang-rust\",\"languages\":[\"RUST\"],\"tools\":[\"MELNEVO\"],\"qualityIndicators\":"
				+ "[{\"name\":\"Documentation\",\"groups\":[{\"name\":\"Comment Completeness\",\"options\":"
				+ "{\"Interface comment completeness\":\"YELLOW\"}}]}]}";
		HttpResponse<String> created = SERVER.send(SERVER.request("analysis-profiles").header("Content-Type",
				"application/json").POST(BodyPublishers.ofString(rust)), "admin:" + SERVER.adminKey);
		assertEquals(204, created.statusCode(), created.body());
		for (int i = 0; i < cases.length; i++) {
			String file = cases[i][1];
			createProject("lang-comments-" + i, cases[i][0], "**" + file.substring(file.lastIndexOf('.')),
					Map.of(file, cases[i][2]));
			String findings = findings("lang-comments-" + i);
			assertEquals(cases[i][3], Pattern.compile("\"message\":\"Interface comment missing for ([^\"]+)\"")
					.matcher(findings).results().map(found -> found.group(1)).sorted()
					.collect(Collectors.joining(", ")), cases[i][0]);
			assertTrue(!findings.contains("/usr/bin") && !findings.contains("s here"), findings);
		}
	}

	/**
	 * The checks of the Python, ABAP, Kotlin and Objective-C profiles: a documented Python file gives only its loop
	 * variable shadowing a built-in and its self-comparison ending a statement (its docstrings are no literals), a
	 * static ABAP method call its command injection, short Kotlin functions no method length and a named Objective-C
	 * struct its padding.
	 */
	@Test
	void pythonAbapKotlinAndObjectiveCChecks() throws Exception {
		createProject("lang-python", "Python (default)", "**.py", Map.of("src/shop.py", """
				\"\"\"Sums up values.\"\"\"


				def total(values):
				    \"\"\"Returns the total of the values.\"\"\"
				    for list in values:
				        print(list)
				    return values is not values
				"""));
		assertEquals(List.of("Built-in name `list` should not be used", "`values` is compared with itself"),
				JsonUtils.deserializeFromJson(findings("lang-python")).valueStream()
						.map(finding -> finding.get("message").asString()).sorted().toList());
		createProject("lang-abap-call", "ABAP (default)", "**.abap", Map.of("src/zcl_run.abap", """
				CLASS zcl_run DEFINITION PUBLIC.
				  PUBLIC SECTION.
				    METHODS run IMPORTING server TYPE REF TO if_http_server.
				ENDCLASS.
				CLASS zcl_run IMPLEMENTATION.
				  METHOD run.
				    DATA lv_app TYPE string.
				    lv_app = server->request->get_form_field( 'app' ).
				    CALL METHOD cl_gui_frontend_services=>execute EXPORTING application = lv_app.
				  ENDMETHOD.
				ENDCLASS.
				"""));
		assertTrue(findings("lang-abap-call").contains("Potential OS Command Injection"));
		createProject("lang-kotlin", "Kotlin (default)", "**.kt", Map.of("src/shop.kt",
				"fun add(a: Int): Int {\n    val b = a + 2\n    return b\n}\n".repeat(30)));
		assertTrue(!findings("lang-kotlin").contains("method length"));
		createProject("lang-objc", "Objective-C (default)", "**.m", Map.of("src/record.m",
				"struct Record {\n    char a;\n    double d;\n    char b;\n    double e;\n    char c;\n    double f;\n};\n"));
		assertTrue(findings("lang-objc").contains("should be rearranged to remove unnecessary padding"));
	}

	/**
	 * Each method's cyclomatic complexity counts its decisions once: in PL/SQL (whatever the case) IF, AND, ELSIF, FOR,
	 * WHILE and EXIT WHEN, not END IF, CREATE OR REPLACE, BETWEEN's AND or OPEN's FOR; in ABAP DO, LOOP AT, each WHEN
	 * and AND; in Python if, or, and, except and each case but "case _"; C#'s and TypeScript's ?? once; a conditional
	 * with a function as branch; no question mark of a nullable, optional or wildcard type (also in a for-each).
	 */
	@Test
	void cyclomaticComplexity() throws Exception {
		createProject("lang-complexity", "Java (default)", "**.prc, **.abap, **.py, **.cs, **.ts, **.java", Map.of(
				"src/six.prc", """
						CREATE OR REPLACE PROCEDURE six(p_a NUMBER, c OUT SYS_REFCURSOR) AS
						  v NUMBER := 0;
						BEGIN
						  IF p_a > 0 and v = 0 THEN v := 1; elsif p_a < 0 THEN v := 2; END IF;
						  for i IN 1..p_a LOOP v := v + i; END LOOP;
						  WHILE v > 10 LOOP v := v - 1; END LOOP;
						  LOOP EXIT WHEN v > 20; END LOOP;
						  IF v BETWEEN 1 AND 5 THEN OPEN c FOR SELECT v FROM dual; END IF;
						END six;
						/
						""", "src/zprobe.prog.abap", """
						REPORT zprobe.
						FORM probe USING it_items TYPE string_table iv_kind TYPE i.
						  DO 3 TIMES. ENDDO.
						  LOOP AT it_items INTO DATA(lv_item). ENDLOOP.
						  CASE iv_kind. WHEN 1. WRITE 'one'. WHEN 2. WRITE 'two'. ENDCASE.
						  IF iv_kind > 0 AND lv_item IS INITIAL. WRITE 'x'. ENDIF.
						ENDFORM.
						""", "src/probe.py", """
						def probe(a, b):
						    try:
						        if a or b:
						            return a and b
						        match a:
						            case 1:
						                return b
						            case _:
						                return None
						    except ValueError:
						        return None
						""", "src/Probe.cs", "class Probe { int M(int? a, string b, string c) { return (b ?? c).Length; } }\n",
				"src/probe.ts", "export function probe(a?: string, b?: string): string { const f = a ? () => { return 1; }"
						+ " : null; return a ?? b ?? ''; }\n",
				"src/Probe.java", "class Probe { int m(java.util.List<?> l, boolean b) { for (Class<?> c : l) { } return b"
						+ " && l.isEmpty() ? 0 : l.size(); } }\n"));
		JsonNode table = metricTable("lang-complexity");
		int index = metricIndex(table, "Maximum Cyclomatic Complexity");
		Map<String, Integer> complexities = new TreeMap<>();
		table.get("entries").forEach(entry -> complexities.put(entry.get("relativePath").asString(),
				entry.get("metrics").get(index).get("value").asInt()));
		assertEquals(Map.of("six.prc", 8, "zprobe.prog.abap", 7, "probe.py", 6, "Probe.cs", 2, "probe.ts", 4,
				"Probe.java", 4), complexities);
	}

	/**
	 * A macro defined after a report's first statements, in the implicit START-OF-SELECTION, is one statement: the IF
	 * its body opens nests no block, only the IF of the macro's invocation does.
	 */
	@Test
	void macroInImplicitEventBlock() throws Exception {
		createProject("lang-macro", "ABAP (default)", "**.abap", Map.of("src/zmacro.prog.abap", """
				REPORT zmacro.
				DATA lv_count TYPE i.
				lv_count = 1.
				DEFINE check_positive.
				  IF &1 > 0.
				END-OF-DEFINITION.
				check_positive lv_count.
				  WRITE lv_count.
				ENDIF.
				"""));
		JsonNode table = metricTable("lang-macro");
		int index = metricIndex(table, "Maximum Nesting Depth");
		assertEquals(1, table.at("/entries/0/metrics/" + index + "/value").asInt(), table::toString);
	}

	/**
	 * The code search finds the words of C#'s verbatim and raw strings, TypeScript's regular expressions and nested
	 * templates, C++'s raw strings and ABAP's string templates as literals, the comment after a verbatim string as
	 * comment, Java's "record", C#'s "record" (also before "with", "in", "and" or "when"), C#'s "value" and
	 * TypeScript's "type" used as names as identifiers and a Python hit at a line end on its line; the global search
	 * finds those literals and comments and ABAP's declared method.
	 */
	@Test
	void codeSearchOfStringsAndNames() throws Exception {
		createProject("lang-search", "Java (default)", "**.cs, **.ts, **.cpp, **.abap, **.java, **.py", Map.of(
				"src/Paths.cs", """
						class Paths { string P(int value) {
						    var p = @"C:\\hay\\"; // needle
						    var q = @"first
						needle";
						    var r = \"""
						        needle
						        \""";
						    return p + q + r + value; } }
						""", "src/find.ts", """
						const type = 1;
						const pattern = /needle/g;
						const other = `a ${type ? `needle` : ''} c`;
						""", "src/raw.cpp", "const char* a = R\"(raw \"needle\" here)\";\n", "src/zneedle.clas.abap", """
						CLASS zneedle DEFINITION PUBLIC. PUBLIC SECTION.
						  METHODS needle. ENDCLASS.
						CLASS zneedle IMPLEMENTATION. METHOD needle.
						  DATA(lv_text) = |pipe \\| needle|. ENDMETHOD. ENDCLASS.
						""", "src/Count.java", "class Count { int count() { int record = 1; return record; } }\n",
				"src/hay.py", "def f(x):\n    return x + straw\nprint(f(1))\n", "src/Copy.cs",
				"class Copy { Pet Renamed(Pet record) => record with { Name = \"x\" };\nvoid M(object o) { foreach (var "
						+ "record in (o as Item[])) { }\nif (o is Item record and { Id: > 0 }) { } switch (o) { case Item "
						+ "record when (record.Id > 0): break; } } }\n"));
		assertEquals("[src/Paths.cs:4-4, src/Paths.cs:6-6, src/find.ts:2-2, src/find.ts:3-3, src/raw.cpp:1-1, "
				+ "src/zneedle.clas.abap:4-4]", codeSearch("needle", "LITERAL"));
		assertEquals("[src/Paths.cs:2-2]", codeSearch("needle", "COMMENT"));
		assertEquals("[src/Copy.cs:1-1, src/Copy.cs:1-1, src/Copy.cs:2-2, src/Copy.cs:3-3, src/Copy.cs:3-3, "
				+ "src/Copy.cs:3-3, src/Count.java:1-1, src/Count.java:1-1, src/Paths.cs:1-1, src/Paths.cs:8-8, "
				+ "src/find.ts:1-1, src/hay.py:2-2]", codeSearch("record%7Cvalue%7Ctype%7Cstraw", "IDENTIFIER"));
		JsonNode global = JsonUtils.deserializeFromJson(SERVER.getAsAdmin(
				"search?query=needle&project=lang-search&type=CODE&results-per-page=50").body()).get("results");
		assertEquals("[src/Paths.cs:2, src/Paths.cs:4, src/Paths.cs:6, src/find.ts:2, src/find.ts:3, src/raw.cpp:1, "
				+ "src/zneedle.clas.abap:2, src/zneedle.clas.abap:3, src/zneedle.clas.abap:4]", global.valueStream()
						.map(hit -> hit.get("title").asString() + ":" + hit.get("firstSearchHitLine").asInt()).sorted()
						.toList().toString());
	}

	/**
	 * The scanner's forms of C#, TypeScript, JSX, Java, Python and Rust: after C#'s verbatim strings of doubled quotes
	 * and a raw string of four quotes the self-comparisons (of "record" too), the TODO and the literal 42 are reported
	 * and a field named {@code @event} keeps its class; TypeScript's type-only imports are dependencies, its divisions
	 * after "!", "++" and "of" give their numbers and "module" is a name; JSX text keeps its component's lines; Java's
	 * None and NULL and Kotlin's None leave their enums, Rust's None its function, and Python methods documented with
	 * r""" or u""" need no other comment, Python's None being the only literal.
	 */
	@Test
	void scannerFormsOfCsTypeScriptJavaPythonAndRust() throws Exception {
		// written with ' for "
		createProject("lang-forms-cs", "C# (default)", "**.cs", Map.of("src/Csv.cs", """
				/// <summary>Csv.</summary>
				public class Csv {
				    /// <summary>The event.</summary>
				    public string @event;
				    /// <summary>Quotes.</summary>
				    public string Quote(string field, string record) {
				        var s = field.Replace(@'''', @'''''') + @'''Hi'' she said' + ''''
				            '''x'''
				            '''';
				        if (record == record) { return s; } // TODO fix
				        if (s == s) { return '' + 42; }
				        return s;
				    }
				    public int Undocumented() { return 1; }
				}
				""".replace('\'', '"')));
		String cs = findings("lang-forms-cs");
		for (String message : List.of("`record` is compared with itself", "`s` is compared with itself", "TODO fix",
				"`42` should be defined in separate file", "Interface comment missing for method Undocumented")) {
			assertTrue(cs.contains(message), cs);
		}
		assertEquals("[event, Quote, Undocumented]", JsonUtils.deserializeFromJson(GitProjectMetricsTest
				.get("projects/lang-forms-cs/", "code-outline/src%2FCsv.cs")).at("/0/children").valueStream()
				.map(child -> child.get("name").asString()).toList().toString());
		createProject("lang-forms-ts", "JavaScript/TypeScript (default)", "**.ts, **.jsx", Map.of("ui/use.ts", """
				import { a, type W } from './w';
				import type { C } from './y';
				export function avg(total: number, count: number, i: number, of: number): number {
				    return total! / count! / 4 + i++ / 3 / i + of / 5 / of;
				}
				""", "ui/w.ts", "export const a = 1;\nexport interface W {}\n", "ui/y.ts", "export class C {}\n",
				"ui/status.jsx", """
						export function Status(props) {
						  return <div>{props.error && <p>Can't load</p>} see // here</div>;
						}

						function counter() {
						  return module === module;
						}
						"""));
		assertTrue(GitProjectMetricsTest.get("projects/lang-forms-ts/", "dependencies/debug/dump?t=HEAD")
				.contains("ui/use.ts:\n - ui/w.ts\n - ui/y.ts\n"));
		assertEquals(List.of("`3` should be defined in separate file", "`4` should be defined in separate file",
				"`5` should be defined in separate file", "`module` is compared with itself"),
				JsonUtils.deserializeFromJson(findings("lang-forms-ts")).valueStream()
						.map(finding -> finding.get("message").asString())
						.filter(message -> !message.contains("'") && !message.startsWith("Interface")).sorted().toList());
		assertEquals("Status 1-3, counter 5-7", methods("lang-forms-ts", "ui%2Fstatus.jsx"));
		createProject("lang-forms-py", "Python (default)", "**.py, **.java, **.rs, **.kt", Map.of("src/doc.py", """
				\"""Paths.\"""


				def path(value):
				    r\"""Returns the path C:\\temp of the value.\"""
				    return value


				def name(value):
				    u\"""Returns the name of the value.\"""
				    return value or None
				""", "src/Holder.java", """
				class Holder {
				    enum Kind { None, Some }
				    enum JsonType { NULL, STRING }
				    Kind kind() { return Kind.None; }
				}
				""", "src/lib.rs", "fn pick(x: Option<i32>) -> i32 {\n    match x {\n        None => 0,\n"
				+ "        Some(v) => v,\n    }\n}\n", "src/Kind.kt", "enum class Kind { None, Some }\n"));
		assertEquals(List.of("`None` should be defined in separate file"), JsonUtils.deserializeFromJson(
				findings("lang-forms-py")).valueStream().map(finding -> finding.get("message").asString()).toList());
		assertEquals("[Kind, JsonType, kind]", JsonUtils.deserializeFromJson(GitProjectMetricsTest
				.get("projects/lang-forms-py/", "code-outline/src%2FHolder.java")).at("/0/children").valueStream()
				.map(child -> child.get("name").asString()).toList().toString());
		assertEquals("pick 1-6", methods("lang-forms-py", "src%2Flib.rs"));
	}

	/** Returns the names and line regions of the methods of the file. */
	private static String methods(String project, String file) throws Exception {
		return JsonUtils.deserializeFromJson(GitProjectMetricsTest.get("projects/" + project + "/",
				"code/" + file + "/methods")).valueStream().map(method -> method.get("name").asString() + " "
						+ method.at("/lineBasedRegion/start").asInt() + "-" + method.at("/lineBasedRegion/end").asInt())
				.collect(Collectors.joining(", "));
	}

	/**
	 * A task tag is found in each comment form (Visual Basic's ' and REM, COBOL's * and / in column 7 and *>, Ada's --
	 * after an attribute tick, fixed-form Fortran's C and !, the (* *) of OCaml, Delphi and IEC 61131-3, Delphi's { },
	 * PHP's #, the nested block comments of Swift, Kotlin, T-SQL and OCaml, Matlab's %{ alone on its line and the text
	 * after ...), none in a string (interpolations, raw and multi-line strings, heredocs, slashy strings) or name.
	 */
	@Test
	void commentAndStringForms() throws Exception {
		createProject("lang-forms", "Java (default)", "**", Map.ofEntries(Map.entry("a.vb", "' TODO\nREM TODO\n"),
				Map.entry("a.cbl", "000100* TODO\n      / TODO\n           DISPLAY \"x\". *> TODO\n"),
				Map.entry("a.adb", "S := Integer'Image (N); -- TODO\n"),
				Map.entry("a.f", "C     TODO\n      X = 'a' // 'b' ! TODO\n"),
				Map.entry("a.ml", "(* a (* b *) TODO *)\n"),
				Map.entry("a.php", "<?php\n$s = <<<EOT\nhttp://x.org TODO\nEOT;\n# TODO\n"),
				Map.entry("a.pas", "{ TODO }\n(* TODO *)\n"), Map.entry("a.st", "(* TODO *)\n"),
				Map.entry("a.swift",
						"/* a /* b */ TODO */\nlet s = \"\\(d + \"//\" + n) TODO\"\nlet r = #\"C:\\\"# // TODO\n"),
				Map.entry("a.kt", "/* a /* b */ TODO */\nval s = \"${b + \"//\" + h} TODO\"\n"
						+ "val r = \"\"\"C:\\\"\"\" // TODO\nfun `it's`() = 1 // TODO\n"),
				Map.entry("a.tsql", "/* a /* b */ TODO */\nSELECT [c -- TODO]\n"),
				Map.entry("a.groovy",
						"def s = \"${m.get(\"//\")} TODO\"\ndef p = /a\\/* TODO/\ndef q = $/x // TODO/$\n"),
				Map.entry("a.rs", "fn f() -> String {\n\t\"{\n// TODO\n}\".into()\n}\n"
						+ "fn g() { let p = r\"C:\\\"; } // TODO\nfn h() { let q = r#\"say \"hi // TODO\"#; }\n"),
				Map.entry("a.m", "x = c{1}'; % TODO\ny = 2; %{ not alone\ns = 'TODO';\n%{\nTODO\n%}\n"
						+ "z = [1, ... TODO\n2];\n")));
		assertEquals("[a.adb:1, a.cbl:1, a.cbl:2, a.cbl:3, a.f:1, a.f:2, a.kt:1, a.kt:3, a.kt:4, a.m:1, a.m:5, "
				+ "a.m:7, a.ml:1, a.pas:1, a.pas:2, a.php:5, a.rs:6, a.st:1, a.swift:1, a.swift:3, a.tsql:1, a.vb:1, "
				+ "a.vb:2]",
				JsonUtils.deserializeFromJson(findings("lang-forms")).valueStream()
						.filter(finding -> finding.get("typeId").asString().equals("Comments/Task Tags"))
						.map(finding -> finding.at("/location/uniformPath").asString() + ":"
								+ finding.at("/location/rawStartLine").asInt())
						.sorted().toList().toString());
	}

	/**
	 * PL/SQL's backslashes, q-quotes and doubled quotes stay in their literals, and a label and quoted names keep the
	 * package body's functions with their lines; the expression of an ABAP string template is read by the taint
	 * analysis (its pieces are no literal findings), a namespaced class has its methods; the global search finds ABAP's
	 * chained, interface and keyword-named methods and function modules, PL/SQL's parameterless procedures and
	 * Objective-C's method declarations, not the interface.
	 */
	@Test
	void plsqlAndAbapForms() throws Exception {
		createProject("lang-sap", "ABAP (default)", "**.abap, **.pkb", Map.of("src/qcalc.pkb", """
				CREATE OR REPLACE PACKAGE BODY "HR"."QCALC" AS
				  FUNCTION first_n RETURN VARCHAR2 IS
				  BEGIN
				    <<outer>>
				    FOR i IN 1..3 LOOP EXIT outer WHEN i > 2; END LOOP outer;
				    RETURN 'C:\\temp\\' || q'[it's]' || nq'!x'y!' || 'it''s'; -- done
				  END first_n;
				  FUNCTION second_n RETURN NUMBER IS BEGIN RETURN 2; END second_n;
				  PROCEDURE needle_proc IS BEGIN NULL; END needle_proc;
				END "QCALC";
				""", "src/zcl_query.clas.abap", """
				CLASS zcl_query DEFINITION PUBLIC. PUBLIC SECTION.
				    METHODS: needle_chain, run IMPORTING server TYPE REF TO if_http_server.
				    METHODS describe. ENDCLASS.
				CLASS zcl_query IMPLEMENTATION.
				  METHOD zif_probe~needle_if. ENDMETHOD.
				  METHOD run.
				    DATA(lv_name) = server->request->get_form_field( 'n' ).
				    DATA(lv_where) = |matnr = '{ lv_name }'|.
				    SELECT * FROM mara INTO TABLE @DATA(lt_mara) WHERE (lv_where).
				  ENDMETHOD. ENDCLASS.
				FUNCTION z_sd_price. ENDFUNCTION.
				""", "src/price.clas.abap", "CLASS /abc/cl_price IMPLEMENTATION.\n  METHOD total.\n    WRITE 1.\n"
				+ "  ENDMETHOD.\nENDCLASS.\n"));
		createProject("lang-sap-objc", "Objective-C (default)", "**.m", Map.of("src/Box.m",
				"@interface Box\n- (void)needleDecl;\n@end\n"));
		String findings = findings("lang-sap");
		assertTrue(findings.contains("Potential Open SQL/ABAP SQL Injection") && findings.contains("`'it''s'`")
				&& !findings.contains("matnr") && !findings.contains("-- done") && !findings.contains("HR"), findings);
		assertEquals("[first_n 2-7, second_n 8-8, needle_proc 9-9]", JsonUtils.deserializeFromJson(GitProjectMetricsTest
				.get("projects/lang-sap/", "code/src%2Fqcalc.pkb/methods")).valueStream().map(method -> method
						.get("name").asString() + " " + method.at("/lineBasedRegion/start").asInt() + "-"
						+ method.at("/lineBasedRegion/end").asInt()).toList().toString());
		assertTrue(GitProjectMetricsTest.get("projects/lang-sap/", "code/src%2Fprice.clas.abap/methods")
				.contains("\"name\":\"total\""));
		List<String> hits = new ArrayList<>();
		for (String name : List.of("needleDecl", "needle_proc", "needle_chain", "describe", "needle_if", "z_sd_price",
				"zif_probe")) {
			String project = name.equals("needleDecl") ? "lang-sap-objc" : "lang-sap";
			JsonUtils.deserializeFromJson(SERVER.getAsAdmin("search?query=" + name + "&project=" + project
					+ "&type=CODE").body()).get("results").forEach(hit -> hits.add(name + ":"
							+ hit.get("firstSearchHitLine").asInt()));
		}
		assertEquals("[needleDecl:2, needle_proc:9, needle_chain:2, describe:3, needle_if:5, z_sd_price:11]",
				hits.toString());
	}

	/**
	 * On each language's default profile, the files' methods are listed with their names though written in
	 * the forms of the C-family parsers (C++ templates, a statement opening with a cast or an Objective-C message, C
	 * structs as locals and members, K&amp;R definitions, C# constructors calling {@code base}, conversion operators,
	 * constraints and records, also without parameters, with comments after their names and of "record class" or
	 * "record struct", Java compact constructors and labels), and the code around the forms keeps its entities: only
	 * its undocumented public members are reported, not the C++ class's private one.
	 */
	@Test
	void cFamilyForms() throws Exception {
		String[][] cases = { { "C (default)", "list.c", """
				/** Adds. */
				int add(int a, int b) {
					(void)printf("x");
					return a + b;
				}
				/** Counts. */
				int count(struct node *head) {
					struct node *cur = head;
					int n = 0;
					while (cur) { n++; cur = cur->next; }
					return n;
				}
				/** A tree. */
				struct tree {
					/** Left. */
					struct tree *left;
					/** Compares. */
					int (*cmp)(int, int);
					unsigned int : 6;
				};
				int kr(a, b) int a; int b; { return a + b; }
				""", "[add, count, kr]", "method kr" }, { "C++ (default)", "box.h", """
				/** Twice. */
				template <typename T> T twice(T v) { return v + v; }
				/** A box. */
				class __declspec(dllexport) Box {
					Q_OBJECT
					friend class V;
					class Inner;
					int secret;
				public:
					int get() const noexcept(false) { auto [p, q] = pair(); return p; }
					[[deprecated("old")]] int old() { return 1; }
					int area();
				};
				""", "[twice, get, old]", "method area" }, { "C# (default)", "K.cs", """
				namespace Zoo {
				/// <summary>A shape.</summary>
				public abstract record Shape;
				/// <summary>A circle.</summary>
				public sealed record Circle : Shape { public double Area() { return 1; } }
				public record class Named(string N) : Pet(N);
				/// <summary>A position.</summary>
				public record struct Pos(int X) { public int Twice() => 2 * X; }
				/// <summary>A person.</summary>
				public record Person // the person
				{ public int Age() => 1; }
				public record P2 /* c */ { }
				/// <summary>A third.</summary>
				public record P3
				// between
				{ public int Run() => 3; }
				/// <summary>K.</summary>
				public class K : B {
					/// <summary>K.</summary>
					public K(int t) : base(t) { Run(); }
					/// <summary>Converts.</summary>
					public static implicit operator int(K c) => c.V;
					/// <summary>Picks.</summary>
					public T Pick<T>(T a) where T : class { return a; }
					public int Plain(int a) => a + 1;
				}
				/// <summary>A pet.</summary>
				public record Pet(string Name) { public string Hello() { return Name; } }
				}
				""", "[Area, Twice, Age, Run, K, int, Pick, Plain, Hello]", "method Age, method Area, method Hello, "
						+ "method Plain, method Run, method Twice, type Named, type P2" }, { "Java (default)", "Q.java", """
				/** Q. */
				public record Q(int x) {
					/** Checks. */
					public Q {
						outer: for (int i = 0; i < x; i++) { break outer; }
					}
					public int twice() { return 2 * x; }
				}
				""", "[Q, twice]", "method twice" }, { "Objective-C (default)", "Cart.m", """
				/** P. */
				@protocol P <NSObject>
				@optional
				- (void)a;
				@required
				- (void)b;
				@end
				@implementation Cart
				- (void)run {
					[self log];
				}
				@end
				""", "[run]", "method a, method b" } };
		for (int i = 0; i < cases.length; i++) {
			String file = cases[i][1];
			createProject("lang-c-forms-" + i, cases[i][0], "**" + file.substring(file.lastIndexOf('.')),
					Map.of("src/" + file, cases[i][2]));
			assertEquals(cases[i][3], JsonUtils.deserializeFromJson(GitProjectMetricsTest.get("projects/lang-c-forms-"
					+ i + "/", "code/src%2F" + file + "/methods")).valueStream().map(method -> method.get("name")
							.asString()).toList().toString(), file);
			assertEquals(cases[i][4], Pattern.compile("\"message\":\"Interface comment missing for ([^\"]+)\"")
					.matcher(findings("lang-c-forms-" + i)).results().map(found -> found.group(1)).sorted()
					.collect(Collectors.joining(", ")), file);
		}
	}

	/** A C++ class defining a less-than operator keeps its members; the operator is a method named by its symbol. */
	@Test
	void cppLessThanOperatorIsAMethod() throws Exception {
		createProject("lang-cpp-operator", "C++ (default)", "**.h", Map.of("src/box.h", """
				class Box {
				public:
					bool operator<(const Box& o) const { return w < o.w; }
					int area() { return w; }
				private:
					int w;
				};
				"""));
		assertEquals("< 3-3, area 4-4", methods("lang-cpp-operator", "src%2Fbox.h"));
	}

	/**
	 * In C++, an #if whose condition fails to evaluate (a division by zero) still opens its own block, so its #endif
	 * leaves the enclosing #if 1 open: the function in that one's #else is left out, the one after its #endif is
	 * checked.
	 */
	@Test
	void cppFailedConditionKeepsNesting() throws Exception {
		createProject("lang-cpp-if", "C++ (default)", "**.cpp", Map.of("src/if.cpp", """
				#if 1
				#if 1 / 0
				#endif
				#else
				int f(int a) { if (a && !a) { return 1; } return 0; }
				#endif
				int g(int a) { if (a && !a) { return 1; } return 0; }
				"""));
		assertEquals("[7]", JsonUtils.deserializeFromJson(findings("lang-cpp-if")).valueStream()
				.filter(finding -> finding.get("typeId").asString().equals("Bad Practice/cqse-constant-condition"))
				.map(finding -> finding.at("/location/rawStartLine").asInt()).toList().toString());
	}

	/**
	 * The methods of TypeScript's typed function expressions, abstract classes with private, decorated, static
	 * generic and keyword-named members, namespaces, functions with braces in their heads, a class extending
	 * {@code Base<{}, ...>}, a generic function expression and a generic arrow function and of ABAP's report with
	 * top-level statements and event blocks and its interface and AMDP methods are listed with their lines; Python's
	 * annotated class attribute and Matlab's abstract signature are in the outline; the report's top-level statements
	 * are analysed as START-OF-SELECTION.
	 */
	@Test
	void shallowParserForms() throws Exception {
		createProject("lang-parse", "ABAP (default)", "**.ts, **.py, **.abap, **.m", Map.of("src/shop.ts", """
				export const scale = function (v: number): number {
					return v * 2;
				};
				export abstract class Account {
					#balance = 0;
					@Get("/x")
					static make<T>(v: T): T {
						return v;
					}
					delete(k) { return { k }; }
				}
				namespace Geo {
					export const area = (r: number): number => {
						return r * r;
					};
				}
				function select<T>(props: { items: T[] }) {
					return props.items;
				}
				function objr(a: any): { v: any } {
					return { v: a };
				}
				class Typed extends Base<{}, { n: number }> {
					count(): number {
						return 1;
					}
				}
				const fx = function <K>(k: K): K {
					return k;
				};
				const pick = <K,>(k: K) => {
					return k;
				};
				""", "src/shop.py", """
				class Config:
				    port: int = 8080
				""", "src/zreport.prog.abap", """
				REPORT zreport.
				PARAMETERS p_name TYPE string.
				DATA lt_data TYPE TABLE OF zshop.
				DATA lv_where TYPE string.
				lv_where = p_name.
				SELECT * FROM zshop INTO TABLE lt_data WHERE (lv_where).
				AT SELECTION-SCREEN.
				  WRITE p_name.
				END-OF-SELECTION.
				  WRITE 'end'.
				""", "src/zcl_calc.clas.abap", """
				CLASS zcl_calc IMPLEMENTATION.
				  METHOD run BY DATABASE PROCEDURE FOR HDB LANGUAGE SQLSCRIPT.
				    et = select * from ztab;
				  ENDMETHOD.
				  METHOD zif_calc~add.
				    rv = iv_a + iv_b.
				  ENDMETHOD.
				ENDCLASS.
				""", "src/Shape.m", """
				classdef Shape
				    methods (Abstract)
				        result = compute(obj, x)
				    end
				end
				"""));
		assertEquals("scale 1-3, make 6-9, delete 10-10, area 13-15, select 17-19, objr 20-22, count 24-26, fx 28-30, "
				+ "pick 31-33", methods("lang-parse", "src%2Fshop.ts"));
		assertEquals("START-OF-SELECTION 5-6, AT SELECTION-SCREEN 7-8, END-OF-SELECTION 9-10",
				methods("lang-parse", "src%2Fzreport.prog.abap"));
		assertEquals("run 2-4, zif_calc~add 5-7", methods("lang-parse", "src%2Fzcl_calc.clas.abap"));
		assertTrue(outline("shop.py").contains("{\"lineNumber\":2,\"name\":\"port\",\"type\":\"ATTRIBUTE\""));
		assertTrue(outline("Shape.m").contains("{\"lineNumber\":3,\"name\":\"compute\",\"type\":\"METHOD\""));
		String findings = findings("lang-parse");
		assertTrue(findings.contains("Potential Open SQL/ABAP SQL Injection"), findings);
	}

	/** Returns the metric table of the folder src of the project in its configuration "Project Default". */
	private static JsonNode metricTable(String project) throws Exception {
		return JsonUtils.deserializeFromJson(GitProjectMetricsTest.get("projects/" + project + "/",
				"metrics/table?uniform-path=src&configuration-name=Project%20Default"));
	}

	/** Returns the column of the metric table's metric with the display name, -1 if it has none. */
	private static int metricIndex(JsonNode table, String displayName) {
		return table.at("/pathSummary/metrics").valueStream().map(metric -> metric.get("displayName").asString())
				.toList().indexOf(displayName);
	}

	/** Returns the code outline of the file in src of the project lang-parse. */
	private static String outline(String file) throws Exception {
		return GitProjectMetricsTest.get("projects/lang-parse/", "code-outline/src%2F" + file);
	}

	/** Returns the sorted regions of the code search's matches of the term in the tokens of the class. */
	private static String codeSearch(String term, String tokenClass) throws Exception {
		return JsonUtils.deserializeFromJson(GitProjectMetricsTest.get("projects/lang-search/", "audit/code-search/"
				+ "match-list-and-treemap?uniform-path=&search-term=" + term + "&token-classes=" + tokenClass))
				.get("matchListResults").valueStream().map(match -> match.get("uniformPath").asString() + ":"
						+ match.at("/lineBasedRegion/start").asInt() + "-" + match.at("/lineBasedRegion/end").asInt())
				.sorted().toList().toString();
	}

	/** Creates the project from the files (path to text) in one commit and runs its jobs. */
	static void createProject(String name, String profile, String includedFiles, Map<String, String> files)
			throws Exception {
		Path directory = Files.createTempDirectory(name);
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			for (Map.Entry<String, String> file : files.entrySet()) {
				Files.createDirectories(directory.resolve(file.getKey()).getParent());
				Files.writeString(directory.resolve(file.getKey()), file.getValue());
			}
			GitProjectMetricsTest.commit(git, "first", System.currentTimeMillis() / 1000 * 1000 - 60_000);
		}
		GitProjectMetricsTest.createProject(name, directory, profile, includedFiles);
	}

	private static String findings(String project) throws Exception {
		return GitProjectMetricsTest.get("projects/" + project + "/", "findings/list");
	}
}
