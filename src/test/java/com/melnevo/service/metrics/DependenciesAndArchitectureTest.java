package com.melnevo.service.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;

import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import tools.jackson.databind.JsonNode;

/**
 * A Python Git project whose jobs ran: its pyproject.toml declares the package "shop" under "src", so the import of
 * app/main.py resolves to src/shop/cart.py.
 */
class DependenciesAndArchitectureTest {

	private static final RunningServer SERVER = RunningServer.get();

	private static final String PROJECT = "projects/metrics-deps/";

	@BeforeAll
	static void createProjectAndRunJobs() throws Exception {
		Path directory = Files.createTempDirectory("metrics-deps");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(directory.resolve("src/shop"));
			Files.createDirectories(directory.resolve("app"));
			Files.writeString(directory.resolve("pyproject.toml"),
					"[tool.setuptools]\npackages = [\"shop\"]\npackage-dir = {\"\" = \"src\"}\n");
			Files.writeString(directory.resolve("src/shop/cart.py"), "class Cart:\n    pass\n");
			Files.writeString(directory.resolve("app/main.py"), "from shop.cart import Cart\n\ncart = Cart()\n");
			GitProjectMetricsTest.commit(git, "first", System.currentTimeMillis() / 1000 * 1000 - 60_000);
		}
		GitProjectMetricsTest.createProject("metrics-deps", directory, "Python (default)", "**.py, **.toml");
	}

	/** The dependency resolved through the build file's packages is listed. */
	@Test
	void buildFilePackagesResolveImports() throws Exception {
		String dump = GitProjectMetricsTest.get(PROJECT, "dependencies/debug/dump?t=HEAD");
		assertTrue(dump.contains("app/main.py:\n - src/shop/cart.py\n"), dump);
	}

	/** The language of a file under an architecture component is that of the file the path resolves to. */
	@Test
	void languageOfArchitectureComponentFile() throws Exception {
		assertEquals("\"PYTHON\"", GitProjectMetricsTest.get(PROJECT,
				"elements/-architectures-%2Fshop.architecture%2FShop%2F-src-%2Fsrc%2Fshop%2Fcart.py/language"));
	}

	/**
	 * An uploaded architecture where App may not use Shop (default deny) is assessed with that one violation, which
	 * carries the id of its finding.
	 */
	@Test
	void uploadedArchitectureReportsViolation() throws Exception {
		String architecture = "<solmerio-architecture xmlns=\"http://solmerio.cs.tum.edu/ns/architecture\" file-based="
				+ "\"true\"><component name=\"App\" pos=\"0,0\" dim=\"100,50\"><code-mapping regex=\"app/.*\"/></component>"
				+ "<component name=\"Shop\" pos=\"0,100\" dim=\"100,50\"><code-mapping regex=\"src/shop/.*\"/>"
				+ "</component></solmerio-architecture>";
		HttpResponse<String> uploaded = SERVER.send(SERVER.request(PROJECT + "architectures").header("Content-Type",
				"multipart/form-data; boundary=b4").POST(BodyPublishers.ofString("--b4\r\nContent-Disposition: "
						+ "form-data; name=\"architectures/shop.architecture\"\r\nContent-Type: application/octet-stream"
						+ "\r\n\r\n" + architecture + "\r\n--b4--\r\n")), "admin:" + SERVER.adminKey);
		assertEquals(204, uploaded.statusCode(), uploaded.body());
		ServerWorker.runJobs("metrics-deps", 500);
		JsonNode assessment = JsonUtils.deserializeFromJson(GitProjectMetricsTest.get(PROJECT,
				"architectures/assessments/architectures%2Fshop.architecture"));
		assertEquals(1, assessment.get("violationCount").asInt(), assessment::toString);
		assertEquals("INVALID", assessment.at("/policies/0/assessmentType").asString());
		assertEquals("app/main.py", assessment.at("/policies/0/dependencies/0/from").asString());
		// the violating dependency leads to its finding
		assertTrue(GitProjectMetricsTest.get(PROJECT, "findings/list").matches(".*\"message\":\"Dependency from "
				+ "app/main.py to src/shop/cart.py violates [^}]*},\"id\":\"" + assessment.at(
						"/policies/0/dependencies/0/findingId").asString() + "\".*"), assessment::toString);
	}

	/**
	 * The dependencies written in each language's own ways: ES imports (named, star, default), includes, ABAP
	 * {@code TYPE REF TO}, {@code CALL FUNCTION 'NAME'} and a static call of a method named like a keyword in an inline
	 * declaration, Python relative imports above the package, Java wildcard imports and C# {@code using static}.
	 */
	@Test
	void languageSpecificDependencies() throws Exception {
		assertDependencies("deps-ts", "JavaScript/TypeScript (default)", "**.ts", Map.of("ui/View.ts",
				"import { Service } from '../logic/Service';\n", "ui/Direct.ts", "import * as store from '../data/Store'\n",
				"logic/Service.ts", "import Store from '../data/Store';\nexport class Service {}\n", "data/Store.ts",
				"export default class Store {}\n"), "ui/View.ts:\n - logic/Service.ts\n", "ui/Direct.ts:\n - data/Store.ts\n",
				"logic/Service.ts:\n - data/Store.ts\n");
		assertDependencies("deps-cpp", "C++ (default)", "**.cpp, **.h", Map.of("ui/view.cpp",
				"#include \"logic/service.h\"\n", "logic/service.h", "int service();\n"),
				"ui/view.cpp:\n - logic/service.h\n");
		assertDependencies("deps-abap", "ABAP (default)", "**.abap", Map.of("ui/clas/zcl_view/zcl_view.abap",
				"DATA mo_service TYPE REF TO zcl_service.\n", "logic/clas/zcl_service/zcl_service.abap",
				"CLASS zcl_service DEFINITION.\nENDCLASS.\nCLASS zcl_service IMPLEMENTATION.\n  METHOD run.\n"
						+ "    DATA(lv_value) = zcl_store=>get( ).\n  ENDMETHOD.\nENDCLASS.\n",
				"ui/clas/zcl_direct/zcl_direct.abap", "CALL FUNCTION 'Z_DATA_READ'.\n", "data/clas/zcl_store/zcl_store.abap",
				"CLASS zcl_store DEFINITION.\nENDCLASS.\n", "data/fugr/zfg_data/lzfg_datau01.abap",
				"FUNCTION z_data_read.\nENDFUNCTION.\n"),
				"ui/clas/zcl_view/zcl_view.abap:\n - logic/clas/zcl_service/zcl_service.abap\n",
				"logic/clas/zcl_service/zcl_service.abap:\n - data/clas/zcl_store/zcl_store.abap\n",
				"ui/clas/zcl_direct/zcl_direct.abap:\n - data/fugr/zfg_data/lzfg_datau01.abap\n");
		assertDependencies("deps-io", "Melnevo.io (default)", "**.py, **.java, **.cs", Map.of("shop/__init__.py", "",
				"shop/ui/__init__.py", "", "shop/data/__init__.py", "", "shop/ui/view.py", "from ..data.store import Store\n",
				"shop/data/store.py", "class Store:\n    pass\n",
				"ui/View.java", "package ui;\nimport logic.*;\nclass View {\n\tService service;\n}\n", "logic/Service.java",
				"package logic;\npublic class Service {\n}\n", "ui/Direct.cs", "using static Shop.Data.Store;\n"
						+ "class Direct {\n  int M() => Fetch();\n}\n", "data/Store.cs",
				"namespace Shop.Data {\n  static class Store {\n    public static int Fetch() => 1;\n  }\n}\n"),
				"shop/ui/view.py:\n - shop/data/store.py\n", "ui/View.java:\n - logic/Service.java\n",
				"ui/Direct.cs:\n - data/Store.cs\n");
	}

	/**
	 * With 3rd-party dependencies included, an ABAP call of a function module that is not in the project depends on
	 * the function module's path in the third-party object paths.
	 */
	@Test
	void abapCallOfThirdPartyFunctionModule() throws Exception {
		HttpResponse<String> created = SERVER.send(SERVER.request("analysis-profiles").header("Content-Type",
				"application/json").POST(BodyPublishers.ofString(SERVER.getAsAdmin("analysis-profiles/ABAP%20(default)")
						.body().replace("\"name\":\"ABAP (default)\"", "\"name\":\"deps-abap-3rd\"").replace(
								"\"Include 3rd-party dependencies\":\"false\"", "\"Include 3rd-party dependencies\":\"true\""))),
				"admin:" + SERVER.adminKey);
		assertEquals(204, created.statusCode(), created.body());
		assertDependencies("deps-abap-3rd", "deps-abap-3rd", "**.abap, **.objectpaths", Map.of(
				"ui/clas/zcl_ext/zcl_ext.abap", "CALL FUNCTION 'Z_EXT_READ'.\n", "objectPaths/FMOD.objectpaths",
				"Melnevo object name to path format v1.\nOBJTYPE;OBJNAME;PATH\nFMOD;Z_EXT_READ;/SAP/BC\n"),
				"ui/clas/zcl_ext/zcl_ext.abap:\n - /SAP/BC/Z_EXT_READ\n");
	}

	/** An import resolves through the paths of the tsconfig.json, and no longer once the file is deleted. */
	@Test
	void deletedTsConfigNoLongerMapsImports() throws Exception {
		Path directory = Files.createTempDirectory("deps-tsconfig");
		long first = System.currentTimeMillis() / 1000 * 1000 - 120_000;
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.createDirectories(directory.resolve("lib"));
			Files.createDirectories(directory.resolve("ui"));
			Files.writeString(directory.resolve("tsconfig.json"),
					"{\"compilerOptions\":{\"paths\":{\"@lib/*\":[\"lib/*\"]}}}");
			Files.writeString(directory.resolve("lib/util.ts"), "export class Util {}\n");
			Files.writeString(directory.resolve("ui/View.ts"), "import { Util } from '@lib/util';\n");
			GitProjectMetricsTest.commit(git, "first", first);
			git.rm().addFilepattern("tsconfig.json").call();
			Files.writeString(directory.resolve("ui/View.ts"),
					"import { Util } from '@lib/util';\nexport class View {}\n");
			GitProjectMetricsTest.commit(git, "second", first + 60_000);
		}
		GitProjectMetricsTest.createProject("deps-tsconfig", directory, "JavaScript/TypeScript (default)",
				"**.ts, **.json");
		String dependency = "ui/View.ts:\n - lib/util.ts\n";
		String dump = GitProjectMetricsTest.get("projects/deps-tsconfig/", "dependencies/debug/dump?t=" + first);
		assertTrue(dump.contains(dependency), dump);
		dump = GitProjectMetricsTest.get("projects/deps-tsconfig/", "dependencies/debug/dump?t=HEAD");
		assertFalse(dump.contains(dependency), dump);
	}

	/** A module imports its sibling module of the same package with "from . import". */
	@Test
	void pythonImportFromOwnPackage() throws Exception {
		assertDependencies("deps-py-rel", "Python (default)", "**.py", Map.of("shop/__init__.py", "", "shop/cart.py",
				"class Cart:\n    pass\n", "shop/main.py", "from . import cart\n"), "shop/main.py:\n - shop/cart.py\n");
	}

	/**
	 * The library block libB/Sub is linked by a line to the library block libC/Sink. The Outport of Sub inherits its
	 * type from a mux fed first by a mux and then by a bus creator of the bus B of the data dictionary, so the model
	 * depends on both libraries and the bus's signal reaching Sink is a second occurrence of the dependency on libC.
	 * A bus creator of the bus X, which lacks that signal, between the two blocks lets it no further. A bus creator of
	 * the bus Y, which the data dictionary lacks, on a second line from the same port of RB does not stop the signal on
	 * the line to RC.
	 */
	@Test
	void simulinkBusSignals() throws Exception {
		String sub = block("Constant", "Zq", "") + block("Mux", "N", "") + block("Mux", "M", "")
				+ block("BusCreator", "BC", "OutDataTypeStr \"Bus: B\"\n")
				+ block("Outport", "Out", "Port \"1\"\nOutDataTypeStr \"Inherit: auto\"\n") + line("Zq", "N", 1)
				+ line("N", "M", 1) + line("BC", "M", 2) + line("M", "Out", 1);
		assertDependencies("deps-simulink", "Simulink and Stateflow (default)", "**.mdl, **.sldd", Map.of(
				"model/a.mdl", model("Model", "a", block("Reference", "RB", "SourceBlock \"libB/Sub\"\n")
						+ block("BusCreator", "BY", "OutDataTypeStr \"Bus: Y\"\n")
						+ block("Reference", "RC", "SourceBlock \"libC/Sink\"\n") + line("RB", "BY", 1)
						+ line("RB", "RC", 1)),
				"model/e.mdl", model("Model", "e", block("Reference", "RB", "SourceBlock \"libB/Sub\"\n")
						+ block("BusCreator", "BX", "OutDataTypeStr \"Bus: X\"\n")
						+ block("Reference", "RC", "SourceBlock \"libC/Sink\"\n") + line("RB", "BX", 1)
						+ line("BX", "RC", 1)),
				"model/libB.mdl", model("Library", "libB", block("SubSystem", "Sub", "System {\nName \"Sub\"\n" + sub
						+ "}\n")), "model/libC.mdl", model("Library", "libC", block("SubSystem", "Sink", "")),
				"model/d.sldd", "<Data><Entry Class=\"Simulink.Bus\" Name=\"B\"><Element Class=\"Simulink.BusElement\""
						+ " Name=\"speed\"/></Entry><Entry Class=\"Simulink.Bus\" Name=\"X\"><Element Class=\""
						+ "Simulink.BusElement\" Name=\"other\"/></Entry></Data>"),
				"model/a.mdl:\n - model/libB.mdl\n - model/libC.mdl\n");
		String graph = GitProjectMetricsTest.get("projects/deps-simulink/",
				"audit/dependency-graph-extractor/model?t=HEAD");
		// the signal on the line from RB to RC is a second occurrence of the dependency of a.mdl (0) on libC.mdl (4)
		assertEquals("[0 3, 0 4, 0 4, 2 3, 2 4]", graph.lines().dropWhile(line -> !line.equals("#")).skip(1).sorted()
				.toList().toString(), graph);
	}

	/**
	 * Committed architectures where UI may use Logic and Logic may use Data: a TypeScript UI file importing a class
	 * through a barrel file's {@code export *} (a Logic file through one's export list) and a Kotlin UI file over Java
	 * with a wildcard import each give the one violation. In the Kotlin project (orphan findings on) a Kotlin class and
	 * a Python class in a module outside packages, outside the components and named by no file of the type index, get
	 * their orphan findings at their files; the Kotlin type names its file and the metric view shows the components
	 * that hold files. ABAP types named by their objects: a UI class in a file named as its class pool
	 * include using an interface in its interface pool's file, the class's test include and a function group include
	 * each give their violation (the function group's from its file), the includes' findings at their lines. A C#
	 * partial class keeps the violation of one of its files when a second commit changes only a class its other file
	 * uses; a class renamed in its own file by a third commit keeps no violation under its old name. The third commit
	 * also deletes the part of the partial class Lone (outside the components) using Data, which stays an orphan, and
	 * a file holding the class Gone and a part of Service, which leaves neither Gone nor the file in the architectures.
	 */
	@Test
	void exportListsBarrelFilesAndKotlinWildcardImports() throws Exception {
		String architecture = "<solmerio-architecture xmlns=\"http://solmerio.cs.tum.edu/ns/architecture\" file-based="
				+ "\"%s\"><component name=\"UI\" pos=\"0,0\" dim=\"9,9\"><code-mapping regex=\"ui%s.*\"/></component>"
				+ "<component name=\"Logic\" pos=\"0,20\" dim=\"9,9\"><code-mapping regex=\"logic%2$s.*\"/></component>"
				+ "<component name=\"Data\" pos=\"0,40\" dim=\"9,9\"><code-mapping regex=\"data%2$s.*\"/></component>"
				+ "<allow source=\"UI\" target=\"Logic\"/><allow source=\"Logic\" target=\"Data\"/></solmerio-architecture>";
		assertDependencies("arch-ts", "JavaScript/TypeScript (default)", "**.ts, **.architecture", Map.of("ui/View.ts",
				"import { Store } from '../data';\n", "logic/Service.ts", "import { Store } from '../data/store';\n",
				"logic/Repo.ts", "import { Store } from '../data/list';\n", "data/store.ts",
				"class Store {}\nexport { Store };\n", "data/index.ts", "export * from './store';\n", "data/list/index.ts",
				"export { Store } from '../store';\n", "arch/layers.architecture", architecture.formatted("true", "/")),
				"ui/View.ts:\n - data/index.ts\n", "logic/Service.ts:\n - data/store.ts\n",
				"logic/Repo.ts:\n - data/list/index.ts\n");
		assertViolations("arch-ts", "ui/View.ts to data/index.ts");
		assertDependencies("arch-kt", "Melnevo.io (default)", "**.kt, **.java, **.py, **.architecture", Map.of(
				"ui/View.kt", "package ui\n\nimport data.*\n\nfun show() = Store()\n", "logic/Service.java",
				"package logic;\nimport data.*;\npublic class Service {\n\tStore store;\n}\n", "data/Store.java",
				"package data;\npublic class Store {\n}\n", "misc/Lone.kt", "package misc\n\nclass Lone\n",
				"scripts/lone.py", "class Lone:\n    pass\n", "arch/layers.architecture", architecture.formatted("false",
						"\\.").replace("file-based", "finding-creation=\"VIOLATIONS_AND_ORPHANS\" file-based")),
				"ui/View.kt:\n - data/Store.java\n");
		assertViolations("arch-kt", "ui.View to data.Store");
		String orphans = GitProjectMetricsTest.get("projects/arch-kt/", "findings/list");
		assertTrue(orphans.matches(".*\"Type misc.Lone is not [^}]*\"misc/Lone.kt\".*") && orphans.matches(
				".*\"Type lone.Lone is not [^}]*\"scripts/lone.py\".*"), orphans);
		assertTrue(GitProjectMetricsTest.get("projects/arch-kt/", "architectures/assessments/arch%2Flayers.architecture")
				.contains("\"ui.View\":\"ui/View.kt\""));
		JsonNode metrics = JsonUtils.deserializeFromJson(GitProjectMetricsTest.get("projects/arch-kt/", "metrics/table?"
				+ "uniform-path=-architectures-/arch/layers.architecture&configuration-name=Project%20Default"));
		assertEquals("[Data, Logic, UI]", metrics.get("entries").valueStream().map(entry -> entry.get("relativePath")
				.asString()).sorted().toList().toString(), metrics::toString);
		assertTrue(GitProjectMetricsTest.get("projects/arch-kt/", "logs/worker?minLogLevel=ERROR").contains(
				"\"totalMatches\":0"));
		String pool = "======================CP.abap";
		String test = "ui/CLAS/ZCL_VIEW/ZCL_VIEW======================CCAU.abap";
		assertDependencies("arch-abap", "ABAP (default)", "**.abap, **.architecture", Map.of("ui/CLAS/ZCL_VIEW/ZCL_VIEW"
				+ pool, "DATA mo_data TYPE REF TO zif_data.\n", test, "\nDATA mo_data TYPE REF TO zcl_data.\n",
				"ui/FUGR/ZFG/LZFGU01.abap", "FUNCTION z_f.\n  DATA lo_data TYPE REF TO zcl_data.\nENDFUNCTION.\n",
				"logic/CLAS/ZCL_RULE/ZCL_RULE" + pool, "DATA mo_data TYPE REF TO zcl_data.\n", "data/CLAS/ZCL_DATA/ZCL_DATA"
						+ pool, "CLASS zcl_data DEFINITION.\nENDCLASS.\n", "data/INTF/ZIF_DATA/ZIF_DATA"
								+ pool.replace("CP", "IP"), "INTERFACE zif_data PUBLIC.\nENDINTERFACE.\n",
				"arch/layers.architecture", architecture.formatted("false", "/").replace("ui/.*", "CLAS/ZCL_VIEW|FUGR/ZFG")
						.replace("logic/.*", "CLAS/ZCL_RULE").replace("data/.*", "CLAS/ZCL_DATA|INTF/ZIF_DATA")),
				"logic/CLAS/ZCL_RULE/ZCL_RULE" + pool + ":\n - data/CLAS/ZCL_DATA/ZCL_DATA" + pool);
		assertViolations("arch-abap", "CLAS/ZCL_VIEW to INTF/ZIF_DATA", "CLAS/ZCL_VIEW to CLAS/ZCL_DATA",
				"FUGR/ZFG to CLAS/ZCL_DATA");
		String findings = GitProjectMetricsTest.get("projects/arch-abap/", "findings/list");
		for (String include : new String[] { "CLAS/ZCL_VIEW to CLAS/ZCL_DATA[^}]*\"" + test, "FUGR/ZFG to [^}]*LZFGU01" }) {
			assertTrue(findings.matches(".*from " + include + "[^}]*\"rawStartLine\":2,.*"), findings);
		}
		assertTrue(GitProjectMetricsTest.get("projects/arch-abap/", "architectures/assessments/arch%2Flayers.architecture")
				.contains("\"fromPath\":\"ui/FUGR/ZFG/LZFGU01.abap\""));
		Path directory = Files.createTempDirectory("arch-cs");
		String foo = "using data;\nnamespace ui {\n  class Foo {\n    Store store;\n  }\n}\n";
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			for (Map.Entry<String, String> file : Map.of("ui/View.cs", "using logic;\nnamespace ui {\n  partial class "
					+ "View {\n    Service service;\n  }\n}\n", "ui/View.Direct.cs", "using data;\nnamespace ui {\n  partial "
					+ "class View {\n\n\n\n\n    Store store;\n  }\n}\n", "logic/Service.cs", "namespace logic {\n  class "
					+ "Service {\n  }\n}\n", "data/Store.cs", "namespace data {\n  class Store {\n  }\n}\n",
					"ui/Foo.cs", foo, "arch/layers.architecture", architecture.formatted("false", "\\."), "misc/Lone.cs",
					"namespace misc {\n  partial class Lone {\n  }\n}\n", "misc/Lone.Dep.cs", "using data;\nnamespace misc {\n"
					+ "  partial class Lone {\n    Store store;\n  }\n}\n", "logic/Service.Part.cs", "namespace logic {\n  partial "
					+ "class Service {\n  }\n  class Gone {\n  }\n}\n", "arch/files.architecture", architecture.formatted("true",
							"/")).entrySet()) {
				Files.createDirectories(directory.resolve(file.getKey()).getParent());
				Files.writeString(directory.resolve(file.getKey()), file.getValue());
			}
			GitProjectMetricsTest.commit(git, "c1", System.currentTimeMillis() / 1000 * 1000 - 120_000);
			Files.writeString(directory.resolve("logic/Service.cs"), "using data;\nnamespace logic {\n  class Service {\n"
					+ "    Store store;\n  }\n}\n");
			GitProjectMetricsTest.commit(git, "c2", System.currentTimeMillis() / 1000 * 1000 - 60_000);
			Files.writeString(directory.resolve("ui/Foo.cs"), foo.replace("Foo", "Bar"));
			git.rm().addFilepattern("misc/Lone.Dep.cs").addFilepattern("logic/Service.Part.cs").call();
			GitProjectMetricsTest.commit(git, "c3", System.currentTimeMillis() / 1000 * 1000 - 30_000);
		}
		GitProjectMetricsTest.createProject("arch-cs", directory, "C# (default)", "**.cs, **.architecture");
		assertViolations("arch-cs", "ui.View to data.Store", "ui.Bar to data.Store");
		assertTrue(GitProjectMetricsTest.get("projects/arch-cs/", "findings/list").matches(".*from ui.View to data.Store"
				+ "[^}]*\"ui/View.Direct.cs\"[^}]*\"rawStartLine\":8,.*"));
		String types = GitProjectMetricsTest.get("projects/arch-cs/", "architectures/assessments/arch%2Flayers.architecture");
		assertTrue(types.contains("\"orphans\":[\"misc.Lone\"]") && !types.contains("Gone"), types);
		assertFalse(GitProjectMetricsTest.get("projects/arch-cs/", "architectures/assessments/arch%2Ffiles.architecture")
				.contains("Service.Part.cs"));
	}

	/** Asserts that the project's architecture has just the violations, whose findings are listed. */
	private static void assertViolations(String project, String... dependencies) throws Exception {
		JsonNode assessment = JsonUtils.deserializeFromJson(GitProjectMetricsTest.get("projects/" + project + "/",
				"architectures/assessments/arch%2Flayers.architecture"));
		assertEquals(dependencies.length, assessment.get("violationCount").asInt(), assessment::toString);
		for (String dependency : dependencies) {
			assertTrue(GitProjectMetricsTest.get("projects/" + project + "/", "findings/list").contains("\"message\":"
					+ "\"Dependency from " + dependency + " violates the policy from UI to Data\""), assessment::toString);
		}
	}

	/** Creates the project from the files and asserts that its dependency dump lists the dependencies. */
	private static void assertDependencies(String project, String profile, String includedFiles,
			Map<String, String> files, String... expectedDependencies) throws Exception {
		LanguageProfilesTest.createProject(project, profile, includedFiles, files);
		String dump = GitProjectMetricsTest.get("projects/" + project + "/", "dependencies/debug/dump?t=HEAD");
		for (String dependency : expectedDependencies) {
			assertTrue(dump.contains(dependency), dump);
		}
	}

	/** Returns the text of a Simulink model or library with the blocks and lines of its system. */
	private static String model(String kind, String name, String blocks) {
		return kind + " {\nName \"" + name + "\"\nSystem {\nName \"" + name + "\"\n" + blocks + "}\n}\n";
	}

	/** Returns the text of a Simulink block with the parameters, each ending with a line break. */
	private static String block(String type, String name, String parameters) {
		return "Block {\nBlockType " + type + "\nName \"" + name + "\"\n" + parameters + "}\n";
	}

	/** Returns the text of a Simulink line from the first port of the source to the port of the destination. */
	private static String line(String source, String destination, int port) {
		return "Line {\nSrcBlock \"" + source + "\"\nSrcPort 1\nDstBlock \"" + destination + "\"\nDstPort " + port
				+ "\n}\n";
	}
}
