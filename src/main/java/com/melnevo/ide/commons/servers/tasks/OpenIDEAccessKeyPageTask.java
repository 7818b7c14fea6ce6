/*
 * Builds the access key page address under the given server URI for the browser task base to open.
 */
package com.melnevo.ide.commons.servers.tasks;

import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.tasks.OpenInBrowserTaskBase;
import com.melnevo.ide.commons.util.UriUtils;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

/** Opens the IDE access key's page in the user's preferred web browser. */
public class OpenIDEAccessKeyPageTask extends OpenInBrowserTaskBase {

	private final URI serverUri;

	/** Constructor. */
	public OpenIDEAccessKeyPageTask(IServiceRegistry serviceRegistry, URI serverUri) {
		super(serviceRegistry, "Opening access key page");
		this.serverUri = Objects.requireNonNull(serverUri);
	}

	@Override
	protected Optional<URI> createUri() {
		return Optional.of(UriUtils.ensurePathHasTrailingSlash(serverUri).resolve("user.html#access-key"));
	}

}
