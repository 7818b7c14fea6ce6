package com.melnevo.service.github;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserGroupUtils;
import com.melnevo.core.user.UserIndex;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerJobs;

import local.github.LocalGitHubServer;

/**
 * The test server runs in the Melnevo.io mode: a user logged in with GitHub (into the group "Provisioned Users")
 * creates the project of a repository, as a new user of Melnevo.io does, and the daily permission synchronization
 * puts the user into its role groups.
 */
class MelnevoIoGitHubProjectTest {

	private static final ObjectMapper JSON = new ObjectMapper();

	private final RunningServer server = RunningServer.get();

	/**
	 * The start made the Melnevo.io profile; the GitHub user, new to the server and put into "Provisioned Users" by
	 * the login, lists its repositories and creates the project of melnevo/tools (once only), which the owned
	 * repositories then mark as analyzed; taken out of the group, the user gets 403. An id with '/' is still refused.
	 * The synchronization trigger skips the project octo/shop, whose owner has no token, and puts the user (the
	 * repository's admin collaborator) into the project's admin group, out of which it takes the admin.
	 */
	@Test
	void gitHubUserCreatesProjectOfRepository() throws Exception {
		assertTrue(server.getAsAdmin("analysis-profiles").body().contains("\"Melnevo.io (default)\""));
		Path directory = Files.createTempDirectory("melnevo-tools");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("main").call()) {
			Files.writeString(directory.resolve("Tool.java"), "public class Tool {\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("tool").call();
		}
		try (LocalGitHubServer github = LocalGitHubServer.start(0, "token", Map.of("melnevo/tools", directory,
				"octo/shop", directory))) {
			// a Melnevo.io instance has one GitHub app: those other tests left point at their stopped stand-ins
			deleteApps();
			configureApp("54", github.getUrl(), github.getAppPrivateKey());
			// the shared server holds the projects of the other tests, so its Melnevo.io project limit is lifted
			assertEquals(204, server.send(server.request("options/server/melnevo.io.limit")
					.header("Content-Type", "application/json")
					.PUT(HttpRequest.BodyPublishers.ofString("{\"cqseLoginLimit\":false,\"projectLimit\":-1}")),
					"admin:" + server.adminKey).statusCode());
			server.send(server.request("users/melnevo").DELETE(), "admin:" + server.adminKey);
			CookieManager cookies = new CookieManager();
			HttpClient browser = HttpClient.newBuilder().cookieHandler(cookies).build();
			logIn(browser, github.getUrl());
			String csrf = cookies.getCookieStore().getCookies().stream().filter(cookie -> cookie.getName()
					.startsWith("melnevo-csrf-")).findFirst().orElseThrow().getValue();

			assertTrue(server.getAsAdmin("users/melnevo").body().contains("\"Provisioned Users\""));
			String listed = get(browser, "repositories/github/owned").body() + get(browser,
					"repositories/github/admin-access").body();
			assertTrue(listed.contains("\"name\":\"tools\"") && listed.contains("\"name\":\"shop\""), listed);
			setGroups("melnevo", "[]");
			assertEquals(403, get(browser, "repositories/github/owned").statusCode());
			assertEquals(403, createProject(browser, csrf, "melnevo", "tools").statusCode());
			setGroups("melnevo", "[\"Provisioned Users\"]");

			HttpResponse<String> created = createProject(browser, csrf, "melnevo", "tools");
			assertEquals(200, created.statusCode(), created.body());
			assertEquals("melnevo-tools", created.body());
			String owned = get(browser, "repositories/github/owned").body();
			assertTrue(owned.contains("\"name\":\"tools\"") && owned.contains("\"isAnalyzed\":true"), owned);
			HttpResponse<String> again = createProject(browser, csrf, "melnevo", "tools");
			assertEquals(400, again.statusCode(), again.body());
			assertTrue(again.body().contains("already exists"), again.body());
			HttpResponse<String> slashId = server.send(server.request("projects").header("Content-Type",
					"application/json").POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"melnevo/slash\","
							+ "\"publicIds\":[\"melnevo/slash\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":"
							+ "\"Melnevo.io (default)\"}],\"connectors\":[]}")), "admin:" + server.adminKey);
			assertEquals(400, slashId.statusCode(), slashId.body());
			assertTrue(slashId.body().contains("ID 'melnevo/slash' contains invalid characters: /")
					&& !slashId.body().contains("Name"), slashId.body());
			assertEquals("octo-shop", createProject(browser, csrf, "octo", "shop").body());

			server.container.runOp(() -> {
				IndexLayer indexLayer = server.container.select(IndexLayer.class).get();
				UserGroup group = UserGroupUtils.getOrCreateUserGroup(indexLayer.openGlobalStorageSystem(),
						"melnevo-tools-Project Administrator");
				UserIndex users = indexLayer.openGlobalIndex(UserIndex.class);
				UserGroupIndex groups = indexLayer.openGlobalIndex(UserGroupIndex.class);
				UserGroupUtils.removeAllUsersFromGroup(group, users, groups, indexLayer.getMessageBroker());
				UserGroupUtils.addToGroup(group, Set.of("admin"), users, groups, indexLayer.getMessageBroker());
				ISchedulerCommunicator.getInstance().scheduleMaintenanceTrigger(TriggerId.ofPrivilegedTrigger(
						SynchronizeGithubPermissionsTrigger.class), SchedulingReason.of("test"), indexLayer);
			});
			String before = server.getAsAdmin("users/melnevo").body();
			assertFalse(before.contains("melnevo-tools-Project Administrator"), before);
			ServerJobs.run(null, SynchronizeGithubPermissionsTrigger.class);
			String user = server.getAsAdmin("users/melnevo").body();
			assertTrue(user.contains("\"melnevo-tools-Project Administrator\""), user);
			String admin = server.getAsAdmin("users/admin").body();
			assertFalse(admin.contains("melnevo-tools-Project Administrator"), admin);
		} finally {
			// other tests log in with GitHub as a new user
			server.send(server.request("users/melnevo").DELETE(), "admin:" + server.adminKey);
			server.send(server.request("options/server/auth.github.application%2F54").DELETE(),
					"admin:" + server.adminKey);
		}
	}

	/**
	 * With the apps of two GitHub servers, the repository of the second one, on which the user is an admin
	 * collaborator, is listed with admin access although the first server does not know it.
	 */
	@Test
	void adminRepositoryOfSecondServerIsListed() throws Exception {
		Path directory = Files.createTempDirectory("octo-shop");
		try (Git git = Git.init().setDirectory(directory.toFile()).setInitialBranch("main").call()) {
			Files.writeString(directory.resolve("Shop.java"), "public class Shop {\n}\n");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("shop").call();
		}
		try (LocalGitHubServer first = LocalGitHubServer.start(0, "token", Map.of("melnevo/tools", directory));
				LocalGitHubServer second = LocalGitHubServer.start(0, "token", Map.of("octo/shop", directory))) {
			deleteApps();
			configureApp("54", first.getUrl(), first.getAppPrivateKey());
			configureApp("55", second.getUrl(), second.getAppPrivateKey());
			server.send(server.request("users/melnevo").DELETE(), "admin:" + server.adminKey);
			HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			logIn(browser, first.getUrl());
			String listed = get(browser, "repositories/github/admin-access").body();
			assertTrue(listed.contains("\"name\":\"shop\""), listed);
		} finally {
			server.send(server.request("users/melnevo").DELETE(), "admin:" + server.adminKey);
			deleteApps();
		}
	}

	/** Deletes the configured GitHub Apps. */
	private void deleteApps() throws Exception {
		for (String option : JSON.readTree(server.getAsAdmin("options/server").body()).properties().stream()
				.map(Map.Entry::getKey).filter(key -> key.startsWith("auth.github.application/")).toList()) {
			server.send(server.request("options/server/" + option.replace("/", "%2F")).DELETE(),
					"admin:" + server.adminKey);
		}
	}

	/** Logs the browser in with GitHub through the app on the stand-in at the URL. */
	private void logIn(HttpClient browser, String gitHubUrl) throws Exception {
		String login = JSON.readTree(get(browser, "context/login").body()).findValuesAsText("url").stream()
				.filter(url -> url.startsWith(gitHubUrl)).findFirst().orElseThrow();
		get(browser, browser.send(HttpRequest.newBuilder(URI.create(login + "&redirect_uri=" + server.api
				+ "github/oauth")).build(), HttpResponse.BodyHandlers.discarding()).headers()
				.firstValue("Location").orElseThrow());
	}

	/** Configures the GitHub App on the stand-in for the login with GitHub (into the group Provisioned Users). */
	private void configureApp(String appId, String url, String privateKey) throws Exception {
		GitHubApplicationDescription app = new GitHubApplicationDescription();
		app.appId = appId;
		app.serverUrl = url;
		app.privateKey = privateKey;
		app.webhookSecret = "tools-secret";
		app.skipCollaboratorCheck = true;
		app.useForSso = true;
		app.clientId = "melnevo-io";
		app.clientSecret = "token";
		app.groups = "Provisioned Users";
		server.container.runOp(() -> ServerOptionRegistry.getInstance().putOption(
				ServerOptionRegistry.SERVER_CATEGORY, "auth.github.application", appId, app,
				server.container.select(IndexLayer.class).get().openGlobalIndex(ServerOptionIndex.class)));
	}

	/** Creates the project of the repository as the user of the browser's web session with its CSRF token. */
	private HttpResponse<String> createProject(HttpClient browser, String csrf, String owner, String repository)
			throws Exception {
		return browser.send(server.request("repositories/github?owner=" + owner + "&repository=" + repository).header(
				"Content-Type", "application/json").header("X-CSRF-Token", csrf).POST(HttpRequest.BodyPublishers.ofString(
						"{\"votingEnabled\":false,\"commentsEnabled\":false}")).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** Sets the groups (a JSON array) of the user as the admin. */
	private void setGroups(String user, String groups) throws Exception {
		assertEquals(204, server.send(server.request("users/" + user).header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString("{\"groups\":" + groups + "}")), "admin:" + server.adminKey)
				.statusCode());
	}

	/** GETs the path relative to the API (or the absolute URL) with the browser. */
	private HttpResponse<String> get(HttpClient browser, String path) throws Exception {
		return browser.send(HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : server.api + path))
				.build(), HttpResponse.BodyHandlers.ofString());
	}
}
