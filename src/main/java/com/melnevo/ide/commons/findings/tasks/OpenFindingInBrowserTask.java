/*
 * Builds the link to a finding's detail page on its server. The link is built from the server URL
 * with a trailing slash, the project ID and, when the finding has a base branch, the latest commit
 * on that branch. A null commit is passed when there is no base branch.
 */
package com.melnevo.ide.commons.findings.tasks;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.model.RemoteResourceReference;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.tasks.OpenInBrowserTaskBase;
import com.melnevo.ide.commons.util.UriUtils;

import java.net.URI;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;

/** Opens the server's detail page of a finding, on the finding's branch if it has one. */
public class OpenFindingInBrowserTask extends OpenInBrowserTaskBase {

	private final Finding finding;

	/** Constructor. */
	public OpenFindingInBrowserTask(IServiceRegistry serviceRegistry, Finding finding) {
		// The base class is given the task's title.
		super(serviceRegistry, "Opening finding in browser");
		this.finding = finding;
	}

	@Override
	protected Optional<URI> createUri() {
		RemoteResourceReference remoteResource = finding.getRemoteResource();
		MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(
				UriUtils.ensurePathHasTrailingSlash(remoteResource.getServerUrl()).toString(),
				PublicProjectId.of(remoteResource.getMelnevoProject()),
				finding.getBaseBranch().map(CommitDescriptor::latestOnBranch).orElse(null));
		// The result is never empty; URI.create throws IllegalArgumentException if the link text
		// is not a valid URI.
		return Optional.of(URI.create(linkProvider.createFindingsDetailLink(finding.getId())));
	}
}
