package com.melnevo.commons.links;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;

/** Tests the links of {@link MelnevoCommitLinkProvider} and {@link MelnevoProjectLinkProvider}. */
class MelnevoLinkProvidersTest {

	private static final PublicProjectId PROJECT = PublicProjectId.of("my project");

	/** Links join the base URL with or without trailing slash and encode project, branch and parameters. */
	@Test
	void buildsLinksBelowBaseUrl() {
		MelnevoCommitLinkProvider provider = new MelnevoCommitLinkProvider("https://m.example/ts", PROJECT,
				CommitDescriptor.latestOnBranch("feature/x"));

		assertEquals("https://m.example/ts/findings/details/my%20project?id=AB12&t=feature%2Fx%3AHEAD",
				provider.createFindingsDetailLink("AB12"));
		assertEquals("https://m.example/ts/activity/details/my%20project?t=feature%2Fx%3AHEAD",
				new MelnevoCommitLinkProvider("https://m.example/ts/", PROJECT, CommitDescriptor.latestOnBranch(
						"feature/x")).createCommitDetailsLink());
	}

	/** An empty base URL gives absolute links on a host that tells that no server URL is configured. */
	@Test
	void emptyBaseUrlGivesPlaceholderHost() {
		assertEquals("https://no-melnevo-base-url-configured-in-melnevo-server-options.com/activity/issues/"
				+ "my%20project/?action=view&id=I-1&hideResolvedFindings=true&issueBranch=main",
				new MelnevoProjectLinkProvider("", PROJECT).createIssuePerspectiveLink("I-1", "main", true));
	}
}
