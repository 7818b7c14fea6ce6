package com.melnevo.index.dataflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;

import com.melnevo.index.dataflow.taintpropagation.methodindex.AbapMethodExtractor;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import eu.galriro.check.framework.scanner.ELanguage;

/** The taint analysis of an analysed ABAP project (Git connector, ABAP default profile). */
class AbapTaintAnalysisTest {

	/** A form field read from the request names the file that is opened on the server. */
	@Test
	void formFieldReachesOpenDataset() throws Exception {
		RunningServer server = RunningServer.get();
		int jobs = analyse(server, "taint-abap", "ABAP (default)", "zcl_shop.abap", """
					CLASS zcl_shop DEFINITION PUBLIC.
					  PUBLIC SECTION.
					    METHODS save IMPORTING server TYPE REF TO if_http_server.
					ENDCLASS.
					CLASS zcl_shop IMPLEMENTATION.
					  METHOD save.
					    DATA lv_name TYPE string.
					    lv_name = server->request->get_form_field( 'file' ).
					    OPEN DATASET lv_name FOR OUTPUT IN TEXT MODE ENCODING DEFAULT.
					  ENDMETHOD.
					ENDCLASS.
					""");
		assertTrue(jobs > 0 && jobs < 500, "jobs run: " + jobs);

		HttpResponse<String> findings = server.getAsAdmin("projects/taint-abap/findings/list");
		assertEquals(200, findings.statusCode(), findings.body());
		assertTrue(findings.body().contains("Potential Directory Traversal on Server"), findings.body());
	}

	/**
	 * With "Ignore calls to SAP library methods" turned off in the profile, a form field passed through a function
	 * module of the SAP library still names the file that is opened on the server.
	 */
	@Test
	void sapLibraryCallPassesTaintWhenNotIgnored() throws Exception {
		RunningServer server = RunningServer.get();
		String admin = "admin:" + server.adminKey;
		String profile = server.getAsAdmin("analysis-profiles/ABAP%20(default)").body()
				.replace("\"name\":\"ABAP (default)\"", "\"name\":\"taint-abap-sap\"")
				.replace("\"Ignore calls to SAP library methods\":\"true\"",
						"\"Ignore calls to SAP library methods\":\"false\"");
		send(server, "analysis-profiles", "POST", profile, admin);
		analyse(server, "taint-abap-sap", "taint-abap-sap", "zcl_store.abap", """
					CLASS zcl_store DEFINITION PUBLIC.
					  PUBLIC SECTION.
					    METHODS save IMPORTING server TYPE REF TO if_http_server.
					ENDCLASS.
					CLASS zcl_store IMPLEMENTATION.
					  METHOD save.
					    DATA lv_name TYPE string.
					    DATA lv_path TYPE string.
					    lv_name = server->request->get_form_field( 'file' ).
					    CALL FUNCTION 'STRING_REVERSE' EXPORTING string = lv_name IMPORTING rstring = lv_path.
					    OPEN DATASET lv_path FOR OUTPUT IN TEXT MODE ENCODING DEFAULT.
					  ENDMETHOD.
					ENDCLASS.
					""");

		HttpResponse<String> findings = server.getAsAdmin("projects/taint-abap-sap/findings/list");
		assertEquals(200, findings.statusCode(), findings.body());
		assertTrue(findings.body().contains("Potential Directory Traversal on Server"), findings.body());
	}

	/**
	 * Two local classes of one file implement the same interface method; the flow in the first one is still found
	 * when the second one follows.
	 */
	@Test
	void interfaceMethodsOfTwoClassesInOneFile() throws Exception {
		RunningServer server = RunningServer.get();
		analyse(server, "taint-abap-intf", "ABAP (default)", "zstores.abap", """
					INTERFACE lif_store.
					  METHODS save IMPORTING server TYPE REF TO if_http_server.
					ENDINTERFACE.
					CLASS lcl_disk DEFINITION.
					  PUBLIC SECTION.
					    INTERFACES lif_store.
					ENDCLASS.
					CLASS lcl_disk IMPLEMENTATION.
					  METHOD lif_store~save.
					    DATA lv_name TYPE string.
					    lv_name = server->request->get_form_field( 'file' ).
					    OPEN DATASET lv_name FOR OUTPUT IN TEXT MODE ENCODING DEFAULT.
					  ENDMETHOD.
					ENDCLASS.
					CLASS lcl_null DEFINITION.
					  PUBLIC SECTION.
					    INTERFACES lif_store.
					ENDCLASS.
					CLASS lcl_null IMPLEMENTATION.
					  METHOD lif_store~save.
					  ENDMETHOD.
					ENDCLASS.
					""");

		HttpResponse<String> findings = server.getAsAdmin("projects/taint-abap-intf/findings/list");
		assertEquals(200, findings.statusCode(), findings.body());
		assertTrue(findings.body().contains("Potential Directory Traversal on Server"), findings.body());
	}

	/**
	 * A form field stored in an attribute by one method still names the file opened by another method that overwrites
	 * the attribute on one branch only before the branches join.
	 */
	@Test
	void fieldWrittenOnOneBranchKeepsItsValueOnTheOther() throws Exception {
		RunningServer server = RunningServer.get();
		analyse(server, "taint-abap-field", "ABAP (default)", "zcl_keep.abap", """
					CLASS zcl_keep DEFINITION PUBLIC.
					  PUBLIC SECTION.
					    METHODS read IMPORTING server TYPE REF TO if_http_server.
					    METHODS save IMPORTING iv_flag TYPE abap_bool.
					  PRIVATE SECTION.
					    DATA mv_name TYPE string.
					ENDCLASS.
					CLASS zcl_keep IMPLEMENTATION.
					  METHOD read.
					    mv_name = server->request->get_form_field( 'file' ).
					  ENDMETHOD.
					  METHOD save.
					    IF iv_flag = abap_true.
					      mv_name = 'default.txt'.
					    ENDIF.
					    OPEN DATASET mv_name FOR OUTPUT IN TEXT MODE ENCODING DEFAULT.
					  ENDMETHOD.
					ENDCLASS.
					""");

		HttpResponse<String> findings = server.getAsAdmin("projects/taint-abap-field/findings/list");
		assertEquals(200, findings.statusCode(), findings.body());
		assertTrue(findings.body().contains("Potential Directory Traversal on Server"), findings.body());
	}

	/**
	 * A function module whose parameters are passed by value, tables apart, is remote-enabled; one with a changing
	 * parameter passed by reference is not, whether the parameters are in the head or in the interface comment.
	 */
	@Test
	void changingParameterByReferenceIsNotRemoteEnabled() throws Exception {
		String code = """
				FUNCTION z_save.
				*"  IMPORTING
				*"     VALUE(IV_NAME) TYPE  STRING
				*"  CHANGING
				*"     REFERENCE(CV_COUNT) TYPE  I
				ENDFUNCTION.
				FUNCTION z_load.
				*"  IMPORTING
				*"     VALUE(IV_NAME) TYPE  STRING
				*"  TABLES
				*"      T_LINES STRUCTURE  TLINE
				ENDFUNCTION.
				FUNCTION z_head IMPORTING VALUE(iv_name) TYPE string CHANGING cv_count TYPE i.
				ENDFUNCTION.
				""";
		assertEquals(List.of("z_save false", "z_load true", "z_head false"), AbapMethodExtractor
				.extract(TokenElementInfo.createWithLocalPreprocessing("zfiles.abap", ELanguage.ABAP, code)).stream()
				.map(method -> method.info().getName() + " " + method.info().isRfcEnabled()).toList());
	}

	/**
	 * Commits the file to a new Git repository, creates the project of the name on it with the profile and runs its
	 * jobs; returns the number of jobs run.
	 */
	private static int analyse(RunningServer server, String name, String profile, String fileName, String code)
			throws Exception {
		Path directory = Files.createTempDirectory(name);
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("master").call()) {
			Files.writeString(directory.resolve(fileName), code);
			git.add().addFilepattern(".").call();
			git.commit().setMessage(name).setAuthor("a", "a@b.c").setCommitter("a", "a@b.c").call();
		}
		String admin = "admin:" + server.adminKey;
		send(server, "options/server/git.clone.directory", "PUT",
				"{\"cloneDirectory\":\"" + Files.createTempDirectory("taint-clones") + "\"}", admin);
		send(server, "external-credentials", "POST", "{\"credentialsName\":\"" + name + "\",\"uri\":\""
				+ directory.toUri() + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":"
				+ "{\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}", admin);
		send(server, "projects", "POST", "{\"name\":\"" + name + "\",\"publicIds\":[\"" + name + "\"],"
				+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"" + profile + "\"}],\"connectors\":[{\"type\":"
				+ "\"Git\",\"connectorIdentifierOptionName\":\"Connector Identifier\",\"options\":{\"Connector "
				+ "Identifier\":\"git\",\"Account\":\"" + name + "\",\"Included file names\":\"**.abap\","
				+ "\"Default branch name\":\"master\"}}]}", admin);
		return ServerWorker.runJobs(name, 500);
	}

	private static void send(RunningServer server, String path, String method, String json, String user)
			throws Exception {
		HttpResponse<String> response = server.send(server.request(path).header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(json)), user);
		assertTrue(response.statusCode() < 300, path + ": " + response.body());
	}
}
