package com.melnevo.service.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The retrievers that project creation calls with a connector configuration before the project exists, on a local
 * Git repository ("one", "two" and "four" on master; "three" on feature).
 */
class RepositoryPreviewServicesTest {

	private static String connector;

	@BeforeAll
	static void createAccount() throws Exception {
		ProjectFixture.gitAccount("preview-git");
		connector = ProjectFixture.gitConnector("preview-git");
	}

	/** Both branches are listed, sorted. */
	@Test
	void branchesAreListed() throws Exception {
		assertEquals("[\"feature\",\"master\"]", retrieve("branches-retriever"));
	}

	/** The files at the head of the default branch are listed. */
	@Test
	void filesOfDefaultBranchAreListed() throws Exception {
		String files = retrieve("files-retriever");
		assertTrue(files.contains("\"one.txt\"") && files.contains("\"four.txt\"") && !files.contains("three"), files);
	}

	/** The messages of the branch's commits are listed, not those of other branches. */
	@Test
	void commitMessagesOfBranchAreListed() throws Exception {
		String messages = retrieve("commit-messages-retriever?branchName=feature");
		assertTrue(messages.contains("three") && messages.contains("one") && !messages.contains("four"), messages);
	}

	private static String retrieve(String path) throws Exception {
		HttpResponse<String> response = ProjectFixture.send("POST", path, connector);
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}
}
