/*
 * REST endpoints under api/system/debug/thread-dump that return JVM thread stack traces, each
 * gated by the administrative services global permission. The plain-text variants delegate to
 * SupportRequestService through DebugDumpServiceBase.printToString. The hidden HTML variant builds
 * its page itself, wrapping the dump in a pre element and turning each thread header into a link
 * to the per-thread endpoint, which selects threads by exact name.
 */
package com.melnevo.service.system.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.base.debug.DebugDumpServiceBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.support.SupportRequestService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/**
 * Dumps all current stack traces.
 */
@Path("api/system/debug/thread-dump")
public class DebugThreadDumpService extends ApiBase {

	/**
	 * Used as a relative link prefix in the HTML page: from the page URL ending in thread-dump,
	 * the link "thread-dump/<name>" resolves to the per-thread endpoint below, so this must match
	 * the class path's last segment.
	 */
	static final String ENDPOINT = "thread-dump";

	/**
	 * Dumps the stack traces for all currently running threads.
	 */
	@GET
	@Operation(description = "Dumps the stack traces for all currently running threads.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getAllThreadsDump() throws StorageException {
		// Produces the same dump as the HTML variant, but as plain text.
		return DebugDumpServiceBase.printToString(SupportRequestService::appendStackTracesOfAllThreads);
	}

	/**
	 * Dumps the stack traces for all currently running threads as HTML.
	 */
	@GET
	@Hidden
	@Produces(MediaType.TEXT_HTML)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getAllThreadsDumpAsHtml() {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
		// Line breaks are suppressed so the pre block contains only the explicit newlines added
		// through addRawNewLine.
		writer.setSuppressLineBreaks(true);

		writer.addHTML5Doctype();
		writer.openElement(EHTMLElement.HTML);
		writer.openElement(EHTMLElement.BODY);
		writer.openElement(EHTMLElement.PRE);
		// Text and whole lines go into the HTML writer, every thread is accepted, and each thread
		// header is rendered as a link instead of plain text.
		SupportRequestService.appendStackTracesOfThreads(
				writer::addText,
				(String string) -> {
					writer.addText(string);
					writer.addRawNewLine();
				},
				(Thread thread) -> true,
				(Thread thread) -> writeTaskNameWithLink(thread, writer));

		// Elements close in reverse order of opening, and the writer is closed before the buffer
		// is read so all markup is included.
		writer.closeElement(EHTMLElement.PRE);
		writer.closeElement(EHTMLElement.BODY);
		writer.closeElement(EHTMLElement.HTML);
		writer.close();

		return stringWriter.toString();
	}

	private static void writeTaskNameWithLink(Thread thread, HTMLWriter writer) {
		// The link target is the relative per-thread URL built from the thread's name.
		writer.openElement(EHTMLElement.A, EHTMLAttribute.HREF, ENDPOINT + "/" + thread.getName());

		writer.addText(thread.toString());
		writer.addText(" " + thread.getState());

		writer.closeElement(EHTMLElement.A);
		writer.addRawNewLine();
	}

	/**
	 * Dumps the stack traces for a specific thread with the name specified as target in the URL.
	 */
	@GET
	@Operation(
			description = "Dumps the stack traces for a specific thread with the name specified as target in the URL.",
			tags = "Debugging"
	)
	@Path("{thread}")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getThreadDump(
			@PathParam("thread")
			@Parameter(description = "The name of the thread which is dumped.")
			String threadName)
			throws StorageException {
		// Threads are matched by exact, case-sensitive name; several threads sharing the name are
		// all dumped, and a name with no match yields no traces.
		return DebugDumpServiceBase.printToString((PrintWriter writer) ->
				SupportRequestService.appendStackTracesOfThreads(writer, (Thread thread) -> threadName.equals(thread.getName())));
	}
}
