package com.melnevo.service.project.analysis_profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.DeleteProjectTrigger;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileVersionedIndex;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileVersionedIndex.AnalysisProfileVersionHistory;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;

import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerJobs;
import com.melnevo.ui.ServerWorker;

/** The analysis profile services, called through the running server as the administrator. */
class AnalysisProfileServiceTest {

	/**
	 * A copy of a default profile under a new name is validated (on a dummy project the program creates with all its
	 * analyses), created and listed.
	 */
	@Test
	void profileIsCreatedAndListed() throws Exception {
		RunningServer server = RunningServer.get();
		String profile = server.getAsAdmin("analysis-profiles/Java%20(default)").body()
				.replace("\"name\":\"Java (default)\"", "\"name\":\"Profile Create Test\"");
		HttpResponse<String> created = server.send(server.request("analysis-profiles")
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(profile)),
				"admin:" + server.adminKey);
		assertEquals(204, created.statusCode(), created.body());
		HttpResponse<String> names = server.getAsAdmin("analysis-profiles");
		assertTrue(names.body().contains("\"Profile Create Test\""), names.body());
	}

	/**
	 * A copy of a default profile is edited: a group removed together with a check changed and one dropped, then the
	 * group and the check added back. Each edit is read back as sent and stored as a version with its comment; the
	 * check that the stored group lacks is first added as a system version of its own. An unchanged profile adds no
	 * version.
	 */
	@Test
	void profileEditsAreStoredAsVersions() throws Exception {
		RunningServer server = RunningServer.get();
		String copy = server.getAsAdmin("analysis-profiles/Java%20(default)").body()
				.replace("\"name\":\"Java (default)\"", "\"name\":\"Profile Edit Test\"");
		AnalysisProfile profile = JsonUtils.deserializeFromJson(copy, AnalysisProfile.class);
		assertEquals(204, sendProfile(server, "POST", "", profile));
		QualityIndicator documentation = profile.getQualityIndicators().stream()
				.filter(indicator -> indicator.getName().equals("Documentation")).findFirst().orElseThrow();
		AnalysisGroup taskTags = profile.getGroup("Task tags");
		AnalysisGroup comments = profile.getGroup("Comment Completeness");
		documentation.removeGroup(taskTags);
		comments.setOptionValue("Comment Completeness Assessment", "false");
		comments.removeOption("Interface comment completeness");
		storeAndReadBack(server, "removed", profile);
		documentation.addGroup(taskTags);
		comments.setOptionValue("Interface comment completeness", "YELLOW");
		storeAndReadBack(server, "added", profile);
		storeAndReadBack(server, "unchanged", profile);

		AnalysisProfileVersionedIndex versionedIndex = server.container.select(IndexLayer.class).get()
				.openGlobalIndex(AnalysisProfileVersionedIndex.class);
		AnalysisProfileVersionHistory history = versionedIndex.getAnalysisProfileVersionHistory(profile.getName());
		assertEquals(List.of("Analysis Profile created", "removed",
				AnalysisProfileVersionedIndex.SYSTEM_PROFILE_UPDATE_NEW_CHECKS, "added"),
				history.getAllVersions().stream().map(version -> version.editComment2()).toList());
		AnalysisProfile systemVersion = history.getProfileForVersionNumber(2);
		systemVersion.getGroup("Comment Completeness").removeOption("Interface comment completeness");
		assertEquals(JsonUtils.serializeToJSON(history.getProfileForVersionNumber(1)),
				JsonUtils.serializeToJSON(systemVersion));
	}

	/**
	 * A project on a copy of a default profile uses the copy's first version until it is re-analysed, also
	 * after a group was removed and after a group's option changed (and the group moved to the end); then the newest.
	 */
	@Test
	void profileUsageNamesEmbeddedVersionUntilReanalysis() throws Exception {
		RunningServer server = RunningServer.get();
		AnalysisProfile profile = JsonUtils.deserializeFromJson(server.getAsAdmin("analysis-profiles/Java%20(default)")
				.body().replace("\"name\":\"Java (default)\"", "\"name\":\"Profile Usage Test\""), AnalysisProfile.class);
		assertEquals(204, sendProfile(server, "POST", "", profile));
		assertEquals(201, server.send(server.request("projects").header("Content-Type", "application/json").POST(
				HttpRequest.BodyPublishers.ofString("{\"name\":\"profile-usage\",\"publicIds\":[\"profile-usage\"],"
						+ "\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Profile Usage Test\"}]}")),
				"admin:" + server.adminKey).statusCode());
		ServerWorker.runJobs("profile-usage", 100);
		QualityIndicator documentation = profile.getQualityIndicators().stream()
				.filter(indicator -> indicator.getName().equals("Documentation")).findFirst().orElseThrow();
		AnalysisGroup taskTags = profile.getGroup("Task tags");
		documentation.removeGroup(taskTags);
		assertEquals(204, sendProfile(server, "PUT", "removed", profile));
		assertEquals(0, usedVersion(server));
		documentation.addGroup(taskTags);
		profile.getGroup("Comment Completeness").setOptionValue("Interface comment completeness", "RED");
		assertEquals(204, sendProfile(server, "PUT", "changed", profile));
		assertEquals(0, usedVersion(server));
		assertEquals(200, server.send(server.request("reanalyze").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("[\"profile-usage\"]")), "admin:" + server.adminKey)
				.statusCode());
		ServerWorker.runJobs("profile-usage", 100);
		assertEquals(2, usedVersion(server));
		server.send(server.request("projects/profile-usage").DELETE(), "admin:" + server.adminKey);
		ServerJobs.run("profile-usage", DeleteProjectTrigger.class);
	}

	/** Returns the version of "Profile Usage Test" that the project "profile-usage" uses. */
	private static int usedVersion(RunningServer server) throws Exception {
		return JsonUtils.deserializeFromJson(server.getAsAdmin("analysis-profiles-usage").body())
				.path("Profile Usage Test").path("analysisProfileVersionByProjectId").iterator().next()
				.asInt();
	}

	/**
	 * A copy of the ABAP default profile (whose ABAP metadata step reads the repository paths of the files) is created
	 * and saved unchanged, and a project on it without a repository connector is created.
	 */
	@Test
	void abapProfileIsSavedAndUsedWithoutConnector() throws Exception {
		RunningServer server = RunningServer.get();
		String profile = server.getAsAdmin("analysis-profiles/ABAP%20(default)").body()
				.replace("\"name\":\"ABAP (default)\"", "\"name\":\"ABAP Profile Test\"");
		for (String method : List.of("POST", "PUT")) {
			HttpResponse<String> saved = server.send(server.request("analysis-profiles").header("Content-Type",
					"application/json").method(method, HttpRequest.BodyPublishers.ofString(profile)),
					"admin:" + server.adminKey);
			assertEquals(204, saved.statusCode(), method + saved.body());
		}
		HttpResponse<String> created = server.send(server.request("projects").header("Content-Type",
				"application/json").POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"abap-no-connector\","
						+ "\"publicIds\":[\"abap-no-connector\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":"
						+ "\"ABAP Profile Test\"}]}")), "admin:" + server.adminKey);
		assertEquals(201, created.statusCode(), created.body());
		server.send(server.request("projects/abap-no-connector").DELETE(), "admin:" + server.adminKey);
		ServerJobs.run("abap-no-connector", DeleteProjectTrigger.class);
	}

	/**
	 * A default profile, exported and imported under a new name, is listed with its languages; a file without a version
	 * is refused with 400.
	 */
	@Test
	void exportedProfileIsImportedAndListed() throws Exception {
		RunningServer server = RunningServer.get();
		HttpResponse<String> exported = server.getAsAdmin("analysis-profiles/Java%20(default)/export");
		assertEquals(200, exported.statusCode(), exported.body());
		String renamed = exported.body().replace("\"name\":\"Java (default)\"", "\"name\":\"Profile Import Test\"");

		HttpResponse<String> imported = importProfile(server, renamed);
		assertEquals(204, imported.statusCode(), imported.body());
		HttpResponse<String> names = server.getAsAdmin("analysis-profiles?language=JAVA");
		assertTrue(names.body().contains("\"Profile Import Test\""), names.body());
		HttpResponse<String> metadata = server.getAsAdmin("analysis-profiles/Profile%20Import%20Test/metadata");
		assertTrue(metadata.body().contains("\"JAVA\""), metadata.body());

		HttpResponse<String> unversioned = importProfile(server, "{\"name\":\"Profile Without Version\"}");
		assertEquals(400, unversioned.statusCode(), unversioned.body());
	}

	/** The older service downloads a profile file and adds the uploaded one (renamed), which is then listed. */
	@Test
	void olderServiceExportsAndImportsProfile() throws Exception {
		RunningServer server = RunningServer.get();
		String service = server.api.replace("api/", "analysis-profile-export/");
		HttpResponse<String> exported = server.send(HttpRequest.newBuilder(URI.create(service
				+ "Java%20(default).tsanalysisprofile")), "admin:" + server.adminKey);
		assertEquals(200, exported.statusCode(), exported.body());
		String renamed = exported.body().replace("\"name\":\"Java (default)\"", "\"name\":\"Older Import Test\"");

		String body = "--older\r\nContent-Disposition: form-data; name=\"analysisProfile\"; filename=\"p.tsanalysisprofile\""
				+ "\r\nContent-Type: application/json\r\n\r\n" + renamed + "\r\n--older--\r\n";
		HttpResponse<String> imported = server.send(HttpRequest.newBuilder(URI.create(service))
				.header("Content-Type", "multipart/form-data; boundary=older")
				.POST(HttpRequest.BodyPublishers.ofString(body)), "admin:" + server.adminKey);
		assertEquals("success", imported.body());
		assertTrue(server.getAsAdmin("analysis-profiles").body().contains("\"Older Import Test\""));
	}

	/** Stores the profile with the given edit comment and checks that it reads back as sent. */
	private static void storeAndReadBack(RunningServer server, String comment, AnalysisProfile profile)
			throws Exception {
		assertEquals(204, sendProfile(server, "PUT", comment, profile), comment);
		AnalysisProfile stored = JsonUtils.deserializeFromJson(
				server.getAsAdmin("analysis-profiles/Profile%20Edit%20Test").body(), AnalysisProfile.class);
		assertEquals(JsonUtils.serializeToJSON(profile), JsonUtils.serializeToJSON(stored), comment);
	}

	/** Sends the profile to the profile service with the given method and edit comment; returns the status. */
	private static int sendProfile(RunningServer server, String method, String comment, AnalysisProfile profile)
			throws Exception {
		return server.send(server.request("analysis-profiles?analysisProfileEditComment=" + comment)
				.header("Content-Type", "application/json")
				.method(method, HttpRequest.BodyPublishers.ofString(JsonUtils.serializeToJSON(profile))),
				"admin:" + server.adminKey).statusCode();
	}

	/** Posts the profile file as the multipart form the import expects. */
	private static HttpResponse<String> importProfile(RunningServer server, String profile) throws Exception {
		String boundary = "profile-import-boundary";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"analysis-profile\"; "
				+ "filename=\"profile.tsanalysisprofile\"\r\nContent-Type: application/json\r\n\r\n" + profile + "\r\n--"
				+ boundary + "--\r\n";
		return server.send(server.request("analysis-profiles/import")
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body)), "admin:" + server.adminKey);
	}
}
