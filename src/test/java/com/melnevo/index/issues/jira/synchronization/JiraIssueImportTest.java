/*
 * Imports issues from a local Jira server, started on a free port with the shop fixture, and
 * checks them through the issue query and the commit-issue mapping. The BeforeAll step configures
 * a connector descriptor, stores an external account for it and runs the change synchronizer once.
 * All tests then share that one runner's storage, and AfterAll closes the server. query runs a
 * query against the head of the unbranched history over the issue aggregation, wrapped in the
 * error handling that the query service applies.
 */
package com.melnevo.index.issues.jira.synchronization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingSynchronizer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepRunner;
import com.melnevo.index.issues.WorkItemHistoryIndexAggregation;
import com.melnevo.index.issues.jira.JiraBugTrackerConnectorDescriptor;
import com.melnevo.index.issues.model.MelnevoIssueStatus;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.StoredQueryIndex;
import org.solmerio.engine.index.shared.ECommitType;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.service.issues.CommitIssuesService;
import com.melnevo.service.issues.QueryServiceBase;

import local.jira.LocalJiraServer;

import jakarta.ws.rs.BadRequestException;


/**
 * Issue import from a Jira stand-in on localhost (three issues) through the Jira connector as the program's registry
 * sets its options, its synchronizer step, the issue query engine, and the commit-issue mapping.
 */
class JiraIssueImportTest {

	private static LocalJiraServer jira;

	private static AnalysisStepRunner runner;

	/** Starts the stand-in, configures the connector and runs the import. */
	@BeforeAll
	static void importIssues() throws Exception {
		// Port 0 picks a free port. The credentials given here must match those of the external
		// account stored below.
		jira = LocalJiraServer.start(0, "bot:secret",
				Path.of(JiraIssueImportTest.class.getResource("/local/jira/shop").toURI()));

		JiraBugTrackerConnectorDescriptor descriptor = new JiraBugTrackerConnectorDescriptor();
		// The identifier becomes the prefix of every issue id, as in jira-iss3|SHOP-1. The account
		// option names the external account that is registered below.
		descriptor.getOptionByName("Issue Connector Identifier").setValue("jira-iss3", CodeScopeAware.DEFAULT_CODE_SCOPE);
		descriptor.getOptionByName("Account").setValue("jira-iss3-account", CodeScopeAware.DEFAULT_CODE_SCOPE);

		// the key the server sets at its start when no key file is configured
		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.getDefaultKey());
		runner = new AnalysisStepRunner(descriptor);
		// The account is put into the runner's global index before the synchronizer runs, under
		// the name the Account option refers to.
		runner.global.openGlobalIndex(ExternalAccountIndex.class).setExternalAccount(new ExternalAccount(
				"jira-iss3-account", jira.getUrl(), "bot", "secret"));
		// Runs the issue synchronizer once, with an empty list as its input.
		runner.run(JiraIssueChangeSynchronizer.class, Object.class, List.of());
	}

	@AfterAll
	static void stopJira() {
		jira.close();
	}

	private static List<String> query(String query) throws Exception {
		HistoryAccessOption head = HistoryAccessOption.readHeadUnbranched();
		// A malformed query reaches the caller through this wrapper as a BadRequestException,
		// which malformedQueryIsRefused expects.
		return QueryServiceBase.performQueryErrorHandling(query, () -> QueryableEntityUtils
				.performQueryWithEmptyHandling(query, WorkItemHistoryIndexAggregation.forIssues(runner.storage, head),
						QueryableEntityUtils.QueryContext.ofTimestamp(runner.storage, runner.global, null,
								StoredQueryIndex.EStoredQueryType.ISSUE, head)));
	}

	/** The import brings in the three issues; the query lists them and filters them. */
	@Test
	void issueQueryListsAndFiltersImportedIssues() throws Exception {
		// The result order is not fixed, so the ids are sorted before the comparison. The empty
		// query matches all three imported issues.
		assertEquals(List.of("jira-iss3|SHOP-1", "jira-iss3|SHOP-2", "jira-iss3|SHOP-3"),
				query("").stream().sorted().toList());
		// In the fixture, only SHOP-2 has the status Done.
		assertEquals(List.of("jira-iss3|SHOP-2"), query("status = \"Done\""));
	}

	/** A malformed query is refused with 400. */
	@Test
	void malformedQueryIsRefused() {
		BadRequestException refusal = assertThrows(BadRequestException.class, () -> query("status = = ("));
		assertEquals(400, refusal.getResponse().getStatus());
	}

	/** A commit whose message names an issue shows that issue under commit-issues. */
	@Test
	void commitNamingIssueShowsUnderCommitIssues() throws Exception {
		// The commit's branch and timestamp form both the key of the stored log entry and the key
		// in the delta that is handed to the synchronizer.
		CommitDescriptor commit = new CommitDescriptor("main", 1_700_000_000_000L);
		runner.storage.openProjectIndex(RepositoryLogIndex.class, null)
				.setEntry(new RepositoryLogEntry("r1", commit, "SHOP-2: fix the checkout", "ann", 0, 1, 0, "git",
						EnumSet.of(ECommitType.CODE_COMMIT), null));
		// The delta lists the one new log entry as added. The mapping synchronizer links it to
		// SHOP-2 through the issue id in the commit message.
		runner.run(RepositoryCommitIssueMappingSynchronizer.class, RepositoryLogIndex.class,
				new KeyDelta(List.of(new StorageKey(commit.toTimestampBranchKey())), List.of()));
		List<List<MelnevoIssueStatus>> issues = CommitIssuesService.getIssuesForCommits(runner.storage,
				List.of(commit));
		// The result holds one list per commit passed in, so index 0 belongs to the single commit.
		// Its subject comes from the imported SHOP-2 issue.
		assertEquals("Checkout fails", issues.get(0).get(0).subject());
	}
}
