/*
 * Checks that a GitLab push hook posted to the running server schedules the Git change
 * synchronizer of a project whose Git account points at the pushed repository. It creates a
 * temporary two-branch repository, registers an account for its file URI, creates a project whose
 * Git connector uses that account, and then posts a push event naming the same URI. Afterwards it
 * reads the project's externally scheduled jobs from the server's index layer and looks for the
 * synchronizer's trigger.
 */
package com.melnevo.service.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.collections.DurableDistributedList;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.progress.AnalysisProgressIndexBase;
import com.melnevo.index.repository.git.TwoBranchRepository;
import com.melnevo.index.repository.git.GitChangeSynchronizer;
import com.melnevo.ui.RunningServer;

/** The GitLab webhook service, called through the running server as GitLab calls it. */
class GitLabWebHookServiceTest {

	/**
	 * A GitLab push to the repository of a project's Git connector schedules that connector's change synchronizer
	 * (the service schedules every change synchronizer mapped to the pushed repository's URL).
	 */
	@Test
	void pushHookSchedulesChangeSynchronizerOfMatchingProject() throws Exception {
		RunningServer server = RunningServer.get();
		// The same URI string goes into both the account and the hook's git_http_url, so the
		// pushed repository's URL matches the account's.
		String repository = TwoBranchRepository.create(Files.createTempDirectory("gitlab-push")).directory().toUri()
				.toString();
		// The account is named "webhook-gitlab" and has an empty username and password.
		HttpResponse<String> account = server.send(server.request("external-credentials")
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"credentialsName\":\"webhook-gitlab\",\"uri\":\""
						+ repository + "\",\"username\":\"\",\"password\":\"\",\"connectorTypeInfo\":{"
						+ "\"connectorType\":\"SOURCE_CODE_REPOSITORY\",\"connectorEnum\":\"GIT\"}}")),
				"admin:" + server.adminKey);
		assertEquals(204, account.statusCode(), account.body());
		// The connector options refer to the account by its credentialsName and set the connector
		// identifier "git", which the expected trigger name is later built from.
		HttpResponse<String> created = server.send(server.request("projects").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"Webhook Push\",\"publicIds\":"
						+ "[\"webhook-gitlab-push\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":"
						+ "\"Java (default)\"}],\"connectors\":[{\"type\":\"Git\",\"connectorIdentifierOptionName\":"
						+ "\"Connector Identifier\",\"options\":{\"Connector Identifier\":\"git\",\"Account\":"
						+ "\"webhook-gitlab\",\"Included file names\":\"**.txt\"}}]}")),
				"admin:" + server.adminKey);
		assertEquals(201, created.statusCode(), created.body());

		// The request is sent with null credentials, so no Authorization header is sent; the
		// X-Gitlab-Event header names the event kind.
		HttpResponse<String> hook = server.send(server.request("gitlab/web-hook")
				.header("Content-Type", "application/json").header("X-Gitlab-Event", "Push Hook")
				.POST(HttpRequest.BodyPublishers.ofString("{\"object_kind\":\"push\",\"ref\":\"refs/heads/master\","
						+ "\"project\":{\"id\":7,\"path_with_namespace\":\"group/webhook-push\"},"
						+ "\"repository\":{\"git_http_url\":\"" + repository + "\"}}")), null);
		assertEquals(200, hook.statusCode(), hook.body());

		IndexLayer indexLayer = server.container.select(IndexLayer.class).get();
		// Resolves the public id given when the project was created.
		InternalProjectId project = indexLayer.resolveProject(PublicProjectId.of("webhook-gitlab-push"))
				.getInternalId();
		// the scheduler takes the project's externally scheduled jobs; they are read the same way and put back
		DurableDistributedList<JobDescriptor> external = AnalysisProgressIndexBase.open(indexLayer, project)
				.createExternallyScheduledJobsSet(project, indexLayer.getMessageBroker());
		List<JobDescriptor> jobs = external.getAllAndClear();
		for (JobDescriptor job : jobs) {
			external.add(job);
		}
		// Matches a job whose trigger name equals the full name built from the
		// GitChangeSynchronizer class and the identifier "git"; on failure, the whole job list is
		// shown.
		String synchronizer = TriggerId.ofChangeSynchronizer(GitChangeSynchronizer.class, "git").getFullName();
		assertTrue(jobs.stream().anyMatch(job -> job.getTriggerName().equals(synchronizer)), jobs.toString());
	}
}
