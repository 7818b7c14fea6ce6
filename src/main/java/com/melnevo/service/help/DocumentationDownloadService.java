/*
 * Serves the bundled PDF guides without login: createResult accepts only a target from a fixed
 * name set, resolves it under the installation's documentation directory through
 * locateDocumentation, and returns the file bytes as a PDF result. getMaxCacheSeconds tells the
 * caching base class how long to keep each result.
 */
package com.melnevo.service.help;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import com.melnevo.commons.MelnevoInstallationUtils;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.AutoCachingServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.index.utils.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Service for downloading Melnevo's documentation.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "documentation/", scopes = ESolmeRioServiceScope.GLOBAL)
public class DocumentationDownloadService extends AutoCachingServiceBase {

	/**
	 * The directory where the documentation is stored, relative to the installation.
	 */
	private static final String DOCUMENTATION_DIRECTORY = "documentation";

	/** The documentations this service serves. */
	private static final Set<String> KNOWN_DOCUMENTATION_NAMES = CollectionUtils.asHashSet("userguide.pdf",
			"adminguide.pdf");

	/**
	 * Time to cache documentation results.
	 */
	private static final int DOCUMENTATION_CACHE_SECONDS = 10 * 60 * 60;

	/** {@inheritDoc} */
	@Override
	protected HttpResult createResult(HttpQuery query) throws ServiceException {
		// Only the two listed names pass, so the query target can never become an arbitrary
		// relative path such as one containing separators.
		if (!KNOWN_DOCUMENTATION_NAMES.contains(query.getTarget())) {
			throw new BadRequestException("Unknown documentation file");
		}

		File file = locateDocumentation(query.getTarget());

		// canRead is also false when the file does not exist, so a missing guide is reported as a
		// server error rather than a bad request.
		if (!file.canRead()) {
			throw new InternalServiceException("Could not find documentation at expected location! "
					+ "Note that this only works from a unmodified distribution.");
		}

		try {
			// The whole file is read into memory before the result is built.
			return new HttpResult(EMimeType.PDF, FileSystemUtils.readFileBinary(file));
		} catch (IOException e) {
			throw new InternalServiceException("Could not load documentation!", e);
		}
	}

	/**
	 * Locates the given documentation file within the installation.
	 */
	private static File locateDocumentation(String filename) {
		// For example "userguide.pdf" becomes "documentation/userguide.pdf" on systems whose
		// separator is "/".
		String expandedName = DOCUMENTATION_DIRECTORY + File.separator + filename;
		return MelnevoInstallationUtils.locateFile(expandedName);
	}

	/** {@inheritDoc} */
	@Override
	public int getMaxCacheSeconds(HttpQuery query) {
		// 10 * 60 * 60 gives 36000 seconds, which is ten hours, for every query regardless of
		// target.
		return DOCUMENTATION_CACHE_SECONDS;
	}
}
