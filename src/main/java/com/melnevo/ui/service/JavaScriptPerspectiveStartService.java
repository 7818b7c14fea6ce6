package com.melnevo.ui.service;

import com.melnevo.ui.EMelnevoPerspective;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;

import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.cache.Cache;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.lib.commons.collections.CaseInsensitiveMap;

/**
 * This service provides the minimal script necessary to start a perspective.
 */
@Path("javascripts/start_{page}.js")
@ServiceType(EServiceType.WEB_UI)
@Cache(maxAge = 365 * 24 * 60 * 60 /* one year */)
public class JavaScriptPerspectiveStartService {

	/** The short name of the login perspective. */
	public static final String LOGIN_SHORT_NAME = "login";

	/**
	 * The JavaScript entry point of the Melnevo login application is
	 * "ts.login.MelnevoLoginService".
	 */
	public static final String MELNEVO_LOGIN_SERVICE_ENTRY_POINT = "ts.login.MelnevoLoginService";

	/**
	 * The matching name for the start function in the entry point of the
	 * javascript.
	 */
	private static final String DEFAULT_START_FUNCTION = ".start";

	/** Mapping from short name to Javascript entry points */
	private static final CaseInsensitiveMap<String> SIMPLE_NAME_TO_ENTRY_POINT = new CaseInsensitiveMap<>();

	// initialize mapping
	static {
		// Every perspective's simple name becomes a key; a later put with an equal name, ignoring
		// case, replaces the earlier entry point.
		for (EMelnevoPerspective perspective : EMelnevoPerspective.values()) {
			SIMPLE_NAME_TO_ENTRY_POINT.put(perspective.getSimpleName(), perspective.getJavaScriptEntryPoint());
		}

		// Added after the loop, so "login" maps to the login entry point even if a perspective has
		// the same simple name.
		SIMPLE_NAME_TO_ENTRY_POINT.put(LOGIN_SHORT_NAME, MELNEVO_LOGIN_SERVICE_ENTRY_POINT);
	}

	/** Serves the requested Javascript */
	@GET
	@Produces("text/javascript")
	@RequiresNoLogin
	public String getScript(@PathParam("page") String page) {
		// Unknown pages yield 404; because the map ignores case, "start_Login.js" and
		// "start_login.js" resolve alike.
		if (!SIMPLE_NAME_TO_ENTRY_POINT.containsKey(page)) {
			throw new NotFoundException();
		}
		return getScriptFor(SIMPLE_NAME_TO_ENTRY_POINT.get(page));
	}

	/** Returns the script snippet for the given page entry point */
	private static String getScriptFor(String javaScriptEntryPoint) {
		// The dotted name is looked up as one global property, e.g.
		// "ts.login.MelnevoLoginService" gives window['ts.login.MelnevoLoginService.start']().
		return "window['" + javaScriptEntryPoint + DEFAULT_START_FUNCTION + "']();";
	}

	/** Returns the script name for the given perspective */
	public static String getScriptNameForPage(String page) {
		// Must produce the same "start_{page}.js" form as the class's @Path so generated links
		// reach getScript.
		return "start_" + page + ".js";
	}
}
