package com.melnevo.ui.resources;

import com.melnevo.ui.css.CssRegistry;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.AutoCachingServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.index.utils.EMimeType;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/** Resource provider for the global Melnevo css. */
@ASolmeRioAnonymousService
@ASolmeRioService(id = MelnevoCssService.CSS_BASE_PATH, scopes = { ESolmeRioServiceScope.GLOBAL },
type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns the CSS style sheet for melnevo. "
		+ "This is created by concatenating all CSS files in the resources.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "the style sheet", description = "Returns the style sheet.")
public class MelnevoCssService extends AutoCachingServiceBase {

	/** The common prefix of all CSS files. */
	public static final String CSS_BASE_PATH = "melnevo_";

	/** The file extension. */
	private static final String FILE_EXTENSION = ".css";

	/** The last loaded timestamp. */
	private static long lastLoadedTimestamp = 0;

	/** Return the file name for the CSS style sheet. */
	public static String getFileName() throws InternalServiceException {
		// The file name is the newest modification time over all CSS files, such as
		// "1700000000000.css". A change to any file gives a new name, so browsers cannot keep a
		// stale sheet.
		try {
			List<Resource> cssFiles = CssRegistry.getInstance().getCssResources();
			for (Resource cssFile : cssFiles) {
				long lastModified = cssFile.lastModified();
				// The timestamp is static and only ever grows, so a file that gets an older
				// timestamp never lowers the name; this shared field is updated under the class
				// lock.
				synchronized (MelnevoCssService.class) {
					if (lastModified > lastLoadedTimestamp) {
						lastLoadedTimestamp = lastModified;
					}
				}
			}
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}
		// With no CSS files registered, the name stays "0.css".
		synchronized (MelnevoCssService.class) {
			return lastLoadedTimestamp + FILE_EXTENSION;
		}
	}

	/** {@inheritDoc} */
	@Override
    protected HttpResult createResult(HttpQuery query) throws ServiceException {

		try {
			// The sheet is a concatenation in the registry's iteration order, so rules that depend
			// on the order between files are not guaranteed.
			List<Resource> cssFiles = CssRegistry.getInstance().getCssResources();
			StringBuilder css = new StringBuilder();
			for (Resource cssFile : cssFiles) {
				// A line separator between files stops the end of one file from joining the start
				// of the next.
				css.append(cssFile.getContent()).append(StringUtils.LINE_SEPARATOR);
			}

			return new HttpResult(EMimeType.CSS, css.toString());
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}
	}

}
