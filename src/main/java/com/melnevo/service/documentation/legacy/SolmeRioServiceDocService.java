package com.melnevo.service.documentation.legacy;

import io.swagger.v3.oas.annotations.Operation;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import org.solmerio.engine.service.ServiceRegistry;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.AIncludeSolmeRioServiceParameterDocs;
import com.melnevo.core.rest.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.reflect.ReflectionUtils;

/**
 * Shows the documentation of all services, as contained in the Java classes.
 * This is intended for documentation purposes or for exploring the object
 * structure.
 */
@Path("servicedoc.html")
public class SolmeRioServiceDocService extends LegacyDocServiceBase {

	/** Introductory text on the service categories */
	private static final String OVERVIEW_HTML = "<p>We differentiate between global services and project services. "
			+ "Global services can be called directly (i.e. their URL starts with the service name), "
			+ "while project services need a project parameter. For project services the URL is of the form "
			+ "<i>p/[project-id]/[service-name]</i>.<br/>Many services take their main argument (e.g. a uniform "
			+ "path) directly attached to the main URL. Some services also accept "
			+ "additional parameters that are passed using the HTTP convention: Parameters are separated by a '?' "
			+ "from the main URL and separated by '&amp;'.</p>"
			+ "<p>For more details, please check the Melnevo User Guide.</p>";

	@GET
	@Produces("text/html")
	@RequiresNoPermission
	@Operation(summary = "Provides a readable documentation of the service interface.", description = "Returns a HTML page explaining all web services.")
	public String getPage() {
		return generateHtml();
	}

	@Override
	protected String getTitle() {
		return "Service Interface Documentation";
	}

	@Override
	protected void addBody(HTMLWriter writer) {
		PairList<String, Class<? extends ISolmeRioService>> globalServices = ServiceRegistry.getInstance()
				.getGlobalServices();
		// Sorting by service name makes the table of contents and the section order follow
		// alphabetical order, and it fixes each service's index, which is reused for its anchor.
		CollectionUtils.sortByFirst(globalServices);
		PairList<String, Class<? extends ISolmeRioService>> projectServices = ServiceRegistry.getInstance()
				.getProjectServices();
		// The same sort must run before both the table of contents and the body for project
		// services, so that the anchor indices written by the two passes agree.
		CollectionUtils.sortByFirst(projectServices);

		writer.addClosedTextElement(EHTMLElement.H1, "Overview");
		writer.addRawString(OVERVIEW_HTML);

		writer.addClosedTextElement(EHTMLElement.H1, "Contents");
		// Both passes take the same category prefix, "Global" or "Project", so the links match
		// their targets. The prefix also keeps anchors of the two lists distinct, for example
		// "Global0" versus "Project0".
		writeServiceToc(writer, globalServices, "Global");
		writeServiceToc(writer, projectServices, "Project");

		writeServices(writer, globalServices, "Global");
		writeServices(writer, projectServices, "Project");

	}

	/**
	 * Writes the table of contents listing all given services.
	 * 
	 * @param serviceType
	 *            The service category prefix. (E.g. "Global")
	 */
	private static void writeServiceToc(HTMLWriter writer,
			PairList<String, Class<? extends ISolmeRioService>> services, String serviceType) {
		writer.addClosedTextElement(EHTMLElement.P, serviceType + " Services");
		writer.openElement(EHTMLElement.UL);

		// The index i must equal the one used in writeServices, because the anchor is built only
		// from the prefix and the position.
		for (int i = 0; i < services.size(); i++) {
			writer.openElement(EHTMLElement.LI);
			writer.addClosedTextElement(EHTMLElement.A, "Service: " + services.getFirst(i),
					EHTMLAttribute.HREF, "#" + makeAnchor(serviceType, i));
			writer.addText(" (" + getServiceType(services.getSecond(i)) + ")");
			writer.closeElement(EHTMLElement.LI);
		}

		writer.closeElement(EHTMLElement.UL);
	}

	/**
	 * Extracts the service type from the given service class by reading the
	 * property of the {@link ASolmeRioService} or {@link ASolmeRioServiceType}
	 * annotation closest to the actual service class.
	 */
	private static String getServiceType(Class<? extends ISolmeRioService> serviceClass) {
		// The base hierarchy is reversed so the most specific class is checked first. The first
		// class carrying either annotation wins, and ASolmeRioService beats ASolmeRioServiceType on
		// the same class.
		for (Class<?> clazz : CollectionUtils.reverse(ReflectionUtils.getBaseHierarchy(serviceClass))) {
			ASolmeRioService serviceAnnotation = clazz.getAnnotation(ASolmeRioService.class);
			if (serviceAnnotation != null) {
				return serviceAnnotation.type().getDocumentationName();
			}

			ASolmeRioServiceType serviceTypeAnnotation = clazz.getAnnotation(ASolmeRioServiceType.class);
			if (serviceTypeAnnotation != null) {
				return serviceTypeAnnotation.value().getDocumentationName();
			}
		}
		// A service whose hierarchy carries neither annotation is listed as "unknown" and is not
		// rejected.
		return "unknown";
	}

	/** Returns a link anchor. */
	private static String makeAnchor(String serviceType, int index) {
		// Anchors depend on position, not on service name, so changing the sort order or the
		// registered services shifts every link. Index 3 under "Project" gives "Project3".
		return serviceType + index;
	}

	/**
	 * Writes all services with corresponding anchors and headings.
	 * 
	 * @param serviceType
	 *            The service category prefix, e.g. "Global" or "Project"
	 */
	private static void writeServices(HTMLWriter writer,
			PairList<String, Class<? extends ISolmeRioService>> services, String serviceType) {

		for (int i = 0; i < services.size(); i++) {
			writer.openElement(EHTMLElement.H1);
			// An empty anchor element named after the position is the jump target for the link in
			// the table of contents.
			writer.addClosedTextElement(EHTMLElement.A, "", EHTMLAttribute.NAME, makeAnchor(serviceType, i));
			writer.addText("Service: " + services.getFirst(i));
			writer.closeElement(EHTMLElement.H1);

			writeService(writer, services.getSecond(i));
		}
	}

	/**
	 * Writes the documentation for the service with the given class.
	 */
	private static void writeService(HTMLWriter writer, Class<? extends ISolmeRioService> serviceClass) {
		writeParagraph(writer, "Implementing class: ", serviceClass.getName());

		writeParagraph(writer, "Type: ", getServiceType(serviceClass));

		List<ASolmeRioServiceDoc> mainDocumentation = new ArrayList<>();
		List<ASolmeRioServiceMethodDoc> methodDocumentation = new ArrayList<>();
		List<ASolmeRioServiceParameterDoc> parameterDocumentation = new ArrayList<>();

		// Walking the reversed hierarchy lists the service class's own annotations before those
		// inherited from base classes. getDeclaredAnnotations excludes inherited ones, so each
		// class contributes only once.
		for (Class<?> clazz : CollectionUtils.reverse(ReflectionUtils.getBaseHierarchy(serviceClass))) {
			for (Annotation annotation : clazz.getDeclaredAnnotations()) {
				if (annotation instanceof ASolmeRioServiceDoc) {
					mainDocumentation.add((ASolmeRioServiceDoc) annotation);
				} else if (annotation instanceof ASolmeRioServiceMethodDoc) {
					methodDocumentation.add((ASolmeRioServiceMethodDoc) annotation);
				} else if (annotation instanceof ASolmeRioServiceMethodDocs) {
					// The container annotations hold several repeated annotations at once, so they
					// are unpacked to treat them like single ones.
					methodDocumentation.addAll(Arrays.asList(((ASolmeRioServiceMethodDocs) annotation).value()));
				} else if (annotation instanceof ASolmeRioServiceParameterDoc) {
					parameterDocumentation.add((ASolmeRioServiceParameterDoc) annotation);
				} else if (annotation instanceof ASolmeRioServiceParameterDocs) {
					parameterDocumentation.addAll(Arrays.asList(((ASolmeRioServiceParameterDocs) annotation).value()));
				} else if (annotation instanceof AIncludeSolmeRioServiceParameterDocs) {
					// This pulls in parameter docs from another class and that class's whole
					// hierarchy, placing them where this annotation is met.
					addParameterDocs(parameterDocumentation,
							((AIncludeSolmeRioServiceParameterDocs) annotation).classWithParameters());
				}
			}
		}

		writeDocumentation(writer, mainDocumentation, methodDocumentation, parameterDocumentation);
	}

	/**
	 * Extracts all parameter documentation annotations from the given class and
	 * all its super classes.
	 */
	private static void addParameterDocs(List<ASolmeRioServiceParameterDoc> parameterDocumentation,
			Class<?> annotatedClass) {
		for (Class<?> clazz : CollectionUtils.reverse(ReflectionUtils.getBaseHierarchy(annotatedClass))) {
			for (Annotation annotation : clazz.getDeclaredAnnotations()) {
				if (annotation instanceof ASolmeRioServiceParameterDoc) {
					parameterDocumentation.add((ASolmeRioServiceParameterDoc) annotation);
				} else if (annotation instanceof ASolmeRioServiceParameterDocs) {
					parameterDocumentation.addAll(Arrays.asList(((ASolmeRioServiceParameterDocs) annotation).value()));
				}
			}
		}
	}

	/** Writes the supplied documentation information for a single service. */
	private static void writeDocumentation(HTMLWriter writer, List<ASolmeRioServiceDoc> mainDocumentation,
			List<ASolmeRioServiceMethodDoc> methodDocumentation,
			List<ASolmeRioServiceParameterDoc> parameterDocumentation) {
		for (ASolmeRioServiceDoc documentation : mainDocumentation) {
			writer.addClosedTextElement(EHTMLElement.P, documentation.description());
		}

		// Every HTTP method is tried in enum order. Methods with no matching method documentation
		// write nothing at all, not even their parameters.
		for (EHttpMethod method : EHttpMethod.values()) {
			writeMethodDocumentation(writer, method, methodDocumentation, parameterDocumentation);
		}
	}

	/** Writes the documentation for a single HTTP method. */
	private static void writeMethodDocumentation(HTMLWriter writer, EHttpMethod method,
			List<ASolmeRioServiceMethodDoc> methodDocumentation,
			List<ASolmeRioServiceParameterDoc> parameterDocumentation) {
		methodDocumentation = filterMethodDocumentation(methodDocumentation, method);

		if (methodDocumentation.isEmpty()) {
			// this method is not supported
			return;
		}

		writer.addClosedTextElement(EHTMLElement.H2, "Method " + method.name());

		for (ASolmeRioServiceMethodDoc documentation : methodDocumentation) {
			writer.addClosedTextElement(EHTMLElement.P, documentation.description());

			writeParagraph(writer, "Return value: ", documentation.returnValue());
		}

		// Parameters are only listed for methods that have at least one method doc, because of the
		// early return above.
		for (ASolmeRioServiceParameterDoc documentation : filterParameterDocumentation(parameterDocumentation, method)) {
			String type = "Optional";
			if (documentation.required()) {
				type = "Required";
			}
			writeParagraph(writer, type + " parameter " + documentation.name() + ": ", documentation.description());
		}
	}

	/** Writes a single paragraph with a bolded heading. */
	private static void writeParagraph(HTMLWriter writer, String heading, String content) {
		writer.openElement(EHTMLElement.P);
		writer.addClosedTextElement(EHTMLElement.STRONG, heading);
		writer.addText(content);
		writer.closeElement(EHTMLElement.P);
	}

	/**
	 * Filter the method documentation to only those elements that pertain to
	 * the given method.
	 */
	private static List<ASolmeRioServiceMethodDoc> filterMethodDocumentation(
			List<ASolmeRioServiceMethodDoc> methodDocumentation, EHttpMethod method) {
		List<ASolmeRioServiceMethodDoc> result = new ArrayList<>();
		for (ASolmeRioServiceMethodDoc documentation : methodDocumentation) {
			if (documentation.method() == method) {
				result.add(documentation);
			}
		}
		return result;
	}

	/**
	 * Filter the parameter documentation to only those elements that pertain to
	 * the given method or are not specific to a method.
	 */
	private static List<ASolmeRioServiceParameterDoc> filterParameterDocumentation(
			List<ASolmeRioServiceParameterDoc> parameterDocumentation, EHttpMethod method) {
		List<ASolmeRioServiceParameterDoc> result = new ArrayList<>();
		for (ASolmeRioServiceParameterDoc documentation : parameterDocumentation) {
			EHttpMethod[] methods = documentation.methods();
			// A parameter with an empty method list applies to every HTTP method, so it is
			// repeated under each supported method.
			if (methods.length == 0 || Arrays.asList(methods).contains(method)) {
				result.add(documentation);
			}
		}
		return result;
	}

}
