/*
 * Abstract web service that answers every query with the same HTML shell for one compiled
 * JavaScript page. Subclasses supply a resource name and an entry point, which
 * getJavaScriptCompilation pairs and addHead then relies on to locate the compiled script. process
 * writes the document into memory through an HTMLWriter: a head with meta tags, font preloads,
 * CSS, libraries, scripts and icons, and a body holding only a noscript message. init only stores
 * the service info.
 */
package com.melnevo.ui.base;

import com.melnevo.jsbuild.JsBuildException;
import com.melnevo.jsbuild.module.JavaScriptCompilation;
import com.melnevo.jsbuild.module.JavaScriptModuleBase;
import com.melnevo.ui.BundleContext;
import com.melnevo.ui.resources.EJavaScriptLibrary;
import com.melnevo.ui.resources.FontService;
import com.melnevo.ui.resources.JavaScriptLibraryService;
import com.melnevo.ui.resources.MelnevoCssService;
import com.melnevo.ui.service.JavaScriptPerspectiveStartService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.commons.css.CSSMananger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import com.melnevo.index.utils.EMimeType;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/**
 * Basic service that serves a page that is compiled using
 * JavaScript.
 */
public abstract class MelnevoPageWithJavascriptBase extends JavaScriptModuleBase implements ISolmeRioService {

	/** Service info */
	protected ISolmeRioServiceInfo info;

	/**
	 * Returns the JavaScript entry point.
	 */
	protected abstract String getJavaScriptEntryPoint();

	/**
	 * Returns the resource name of this page.
	 */
	protected abstract String getResourceName();

	@Override
	public Optional<JavaScriptCompilation> getJavaScriptCompilation() {
		// addHead calls get() on this Optional, so an override that returns an empty Optional
		// makes page rendering throw.
		return Optional.of(new JavaScriptCompilation(getResourceName(), getJavaScriptEntryPoint()));
	}

	@Override
	public void init(ISolmeRioServiceInfo info) {
		// The stored info is kept for subclasses and is not read in this class.
		this.info = info;
	}

	/** Adds head content to the given HTML writer */
	protected void addHead(HTMLWriter writer) throws InternalServiceException {
		writer.addClosedElement(EHTMLElement.META, EHTMLAttribute.HTTP_EQUIV,
				"content-type", EHTMLAttribute.CONTENT,
				"application/xhtml+xml; charset=UTF-8");
		writer.addClosedElement(EHTMLElement.META, EHTMLAttribute.NAME,
				"viewport", EHTMLAttribute.CONTENT,
				"width=device-width, user-scalable=no");
		writer.addClosedTextElement(EHTMLElement.TITLE, "Melnevo");

		// Font preloads come before the stylesheet, so the download starts before the CSS that
		// uses the fonts.
		addFontLinks(writer);

		writer.addClosedElement(EHTMLElement.LINK, EHTMLAttribute.REL,
				"stylesheet", EHTMLAttribute.TYPE, "text/css",
				EHTMLAttribute.HREF, "melnevo_" + MelnevoCssService.getFileName());

		writer.addRawNewLine();
		writer.openElement(EHTMLElement.SCRIPT, EHTMLAttribute.TYPE,
				"text/javascript");
		// Setting CLOSURE_NO_DEPS keeps Closure's base script from loading deps.js. It must come
		// before the libraries and the compiled script.
		writer.addText("window['CLOSURE_NO_DEPS']=true;");
		writer.closeElement(EHTMLElement.SCRIPT);

		addJavaScriptLibraries(writer);

		try {
			// The script name is resolved to its resource path through the bundle's JavaScript
			// manager. A JsBuildException is rethrown as an InternalServiceException so that
			// process keeps its declared exceptions.
			String scriptName = getJavaScriptCompilation().get().getScriptName();
			String scriptFileName = BundleContext.getInstance().getJavaScriptManager().getMelnevoResourcePath(scriptName);
			writer.addExternalJavaScript("javascripts/" + scriptFileName);
		} catch (JsBuildException e) {
			throw new InternalServiceException(e);
		}

		// The perspective start script is added after the compiled script it runs, under a name
		// derived from the same resource name.
		writer.addExternalJavaScript("javascripts/" + JavaScriptPerspectiveStartService.getScriptNameForPage(getResourceName()));

		writer.addClosedElement(EHTMLElement.LINK, EHTMLAttribute.REL,
				"shortcut icon", EHTMLAttribute.HREF, "favicon.ico",
				EHTMLAttribute.TYPE, EMimeType.ICON.getType());
		writer.addClosedElement(EHTMLElement.LINK, EHTMLAttribute.REL, "icon",
				EHTMLAttribute.HREF, "favicon.ico", EHTMLAttribute.TYPE,
				EMimeType.ICON.getType());
		writer.addClosedElement(EHTMLElement.LINK, EHTMLAttribute.REL,
				"mask-icon", EHTMLAttribute.HREF, "safari_pinned_tab_icon.svg",
				EHTMLAttribute.TYPE, EMimeType.SVG.getType(),
				EHTMLAttribute.COLOR, "#FD7B34");
	}

	/** Adds font load links to the head */
	private static void addFontLinks(HTMLWriter writer) {
		for (Map.Entry<String, EMimeType> fontPathAndType : FontService.getMainFonts().entrySet()) {
			// Browsers only reuse a preloaded font when the preload carries the crossorigin
			// attribute, so "anonymous" is set on each link.
			writer.addClosedElement(EHTMLElement.LINK, EHTMLAttribute.REL,
					"preload",
					EHTMLAttribute.HREF, fontPathAndType.getKey(),
					EHTMLAttribute.AS, "font",
					EHTMLAttribute.TYPE, fontPathAndType.getValue().getType(),
					EHTMLAttribute.CROSSORIGIN, "anonymous");
		}
	}

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceNotFoundException, InternalServiceException {
		StringWriter stringWriter = new StringWriter();
		// The page is built entirely in the StringWriter and returned as one string.
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter), CSSMananger.getInstance());

		writer.addStdHeader();
		writer.openElement(EHTMLElement.HTML);

		writer.openElement(EHTMLElement.HEAD);
		addHead(writer);
		writer.closeElement(EHTMLElement.HEAD);

		writer.openElement(EHTMLElement.BODY);
		writer.addClosedTextElement(EHTMLElement.NOSCRIPT, "Please enable JavaScript to run Melnevo");
		writer.closeElement(EHTMLElement.BODY);

		writer.closeElement(EHTMLElement.HTML);
		// Closing flushes the PrintWriter, so the StringWriter holds the full page before toString
		// is called.
		writer.close();

		return new HttpResult(EMimeType.HTML,
				stringWriter.toString());
	}

	/** Adds the third-party JS libraries that are included on every page to the head. */
	private static void addJavaScriptLibraries(HTMLWriter writer) {
		for (EJavaScriptLibrary library : EJavaScriptLibrary.values()) {
			// Only libraries flagged includeForEveryPage are added, in enum declaration order,
			// with each library's files kept in their listed order.
			if (library.includeForEveryPage) {
				for (String fileName : library.getFileNames()) {
					writer.addExternalJavaScript(JavaScriptLibraryService.getResourcePath(fileName));
				}
			}
		}
	}
}
