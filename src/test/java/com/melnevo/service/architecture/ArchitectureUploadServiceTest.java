/*
 * Uploads architecture files through the running server's multipart endpoint and checks what is
 * stored. The first test reads the stored upload back from the project's index. It then assesses
 * that architecture on dependencies extracted by a separate AnalysisStepRunner from the shop
 * project, not from the uploaded project. The second test uploads two architectures in one
 * request, deletes every commit of one of them and lists what is left.
 */
package com.melnevo.service.architecture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepRunner;
import com.melnevo.index.architecture.external.ArchitectureUploadInfo;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.architecture.incremental.ArchitectureScopeSynchronizer;
import com.melnevo.index.architecture.scope.ArchitectureDefinitionReader;
import com.melnevo.index.dependencies.BuildFileDependenciesTest;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import com.melnevo.service.architecture.ArchitectureAssessmentComputer.AssessmentEnvironment;
import com.melnevo.ui.RunningServer;

/**
 * An architecture uploaded through the running server is stored for the project; its assessment (behind the licence
 * check, on dependencies the analysis steps extracted) reports the violation.
 */
class ArchitectureUploadServiceTest {

	/**
	 * One shared server for both tests; each test creates its own project, so their uploads stay
	 * apart.
	 */
	private static final RunningServer SERVER = RunningServer.get();

	/** App may not use Shop (default deny policy), but app/main.py imports src/shop/cart.py. */
	private static final String ARCHITECTURE = """
			<solmerio-architecture xmlns="http://solmerio.cs.tum.edu/ns/architecture" file-based="true">
			  <component name="App" pos="0,0" dim="100,50"><code-mapping regex="app/.*"/></component>
			  <component name="Shop" pos="0,100" dim="100,50"><code-mapping regex="src/shop/.*"/></component>
			</solmerio-architecture>
			""";

	/** The upload is stored under its path and the stored architecture's assessment has one violation. */
	@Test
	void uploadedArchitectureIsStoredAndAssessed() throws Exception {
		String project = "metrics-arch-upload";
		// A project with only a Java code scope; creation must answer 201.
		HttpResponse<String> created = post("projects", "application/json", "{\"name\": \"" + project
				+ "\", \"publicIds\": [\"" + project + "\"], \"codeScopes\": [{\"name\": \"Default\", \"profile\": "
				+ "\"Java (default)\"}]}");
		assertEquals(201, created.statusCode(), created.body());
		String boundary = "arch-boundary";
		// The multipart part's name is the uniform path under which the architecture is stored.
		HttpResponse<String> uploaded = post("projects/" + project + "/architectures",
				"multipart/form-data; boundary=" + boundary, "--" + boundary
						+ "\r\nContent-Disposition: form-data; name=\"architectures/shop.architecture\"\r\n"
						+ "Content-Type: application/octet-stream\r\n\r\n" + ARCHITECTURE + "\r\n--" + boundary
						+ "--\r\n");
		assertEquals(204, uploaded.statusCode(), uploaded.body());
		// a path without the architecture extension is refused
		assertEquals(400, post("projects/" + project + "/architectures", "multipart/form-data; boundary=" + boundary,
				"--" + boundary + "\r\nContent-Disposition: form-data; name=\"shop.xml\"\r\n"
						+ "Content-Type: application/octet-stream\r\n\r\n" + ARCHITECTURE + "\r\n--" + boundary
						+ "--\r\n").statusCode());

		// Reads the upload straight from the project's index instead of through REST.
		IndexLayer indexLayer = SERVER.container.select(IndexLayer.class).get();
		ExternalArchitectureUploadIndex uploads = ExternalArchitectureUploadIndex.valueRetriever(indexLayer
				.openProjectStorageSystem(indexLayer.resolveProject(PublicProjectId.of(project)).getInternalId()));
		// Only one upload was accepted, so the first commit holds it.
		ArchitectureUploadInfo upload = uploads.getExternalUpload(uploads.getCommits().iterator().next());
		assertEquals(List.of("architectures/shop.architecture"), upload.getUniformPaths());

		// The assessment runs on this runner's own storage, filled by BuildFileDependenciesTest
		// with the shop project's files.
		AnalysisStepRunner runner = new AnalysisStepRunner();
		BuildFileDependenciesTest.analyseShopProject(runner);
		// Stores a project configuration for "shop" in the runner's meta index before the steps
		// run.
		runner.storage.openProjectIndex(MetaIndex.class, null)
				.setValue(new ProjectConfiguration("shop", PublicProjectId.of("shop"), null), ProjectConfiguration.class);
		// Runs the architecture scope and type dependency steps over the two files whose import
		// the architecture forbids.
		runner.run(ArchitectureScopeSynchronizer.class, TypeDependencyIndex.class,
				List.of("src/shop/cart.py", "app/main.py"));
		// The uploaded text is parsed again under its uniform path; the single violation is
		// app/main.py using src/shop/cart.py.
		assertEquals(1, ArchitectureAssessmentComputer.computeAssessmentInfo(
				ArchitectureDefinitionReader.read(upload.getUniformPaths().get(0), upload.getArchitectures().get(0)),
				null, new AssessmentEnvironment(runner.storage, null, null, null, IParallelTaskExecutor.sameThread()))
				.getViolationCount());
	}

	/** Deleting all commits of one of two architectures uploaded together keeps the other one's upload. */
	@Test
	void deletingAllCommitsOfOneArchitectureKeepsTheOtherOfItsUpload() throws Exception {
		String project = "arch-delete-all-commits";
		assertEquals(201, post("projects", "application/json", "{\"name\": \"" + project + "\", \"publicIds\": [\""
				+ project + "\"], \"codeScopes\": [{\"name\": \"Default\", \"profile\": \"Java (default)\"}]}")
				.statusCode());
		String boundary = "arch-boundary";
		// Both parts of one request carry the same architecture text under two paths.
		assertEquals(204, post("projects/" + project + "/architectures", "multipart/form-data; boundary=" + boundary,
				"--" + boundary + "\r\nContent-Disposition: form-data; name=\"a.architecture\"\r\nContent-Type: "
						+ "application/octet-stream\r\n\r\n" + ARCHITECTURE + "\r\n--" + boundary
						+ "\r\nContent-Disposition: form-data; name=\"b.architecture\"\r\nContent-Type: "
						+ "application/octet-stream\r\n\r\n" + ARCHITECTURE + "\r\n--" + boundary + "--\r\n")
				.statusCode());
		assertEquals(204, SERVER.send(SERVER.request("projects/" + project + "/architectures/a.architecture/all-commits")
				.DELETE(), "admin:" + SERVER.adminKey).statusCode());

		HttpResponse<String> architectures = SERVER.getAsAdmin("projects/" + project + "/external-uploads/architectures");
		// Only b.architecture is listed, with its single commit.
		assertEquals("[{\"uniformPath\":\"b.architecture\",\"commitCount\":1}]", architectures.body());
	}

	/**
	 * Posts the body with the given content type and the admin key, and returns the raw response.
	 */
	private static HttpResponse<String> post(String path, String type, String body) throws Exception {
		return SERVER.send(SERVER.request(path).header("Content-Type", type)
				.POST(HttpRequest.BodyPublishers.ofString(body)), "admin:" + SERVER.adminKey);
	}
}
