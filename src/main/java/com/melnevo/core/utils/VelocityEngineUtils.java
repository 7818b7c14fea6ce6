package com.melnevo.core.utils;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.implement.EscapeXmlReference;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/** Renders Velocity templates from the class path (e.g. {@code html_pages/NotFoundPage.vm}). */
public final class VelocityEngineUtils {

	/** The engine, loading templates from the class path. */
	private static final VelocityEngine ENGINE = createEngine();

	private VelocityEngineUtils() {
		// static only
	}

	/** Creates the engine. */
	private static VelocityEngine createEngine() {
		VelocityEngine engine = new VelocityEngine();
		engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
		engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
		engine.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
		engine.init();
		return engine;
	}

	/** Renders the template at the class path location with the given variables. */
	public static String renderTemplate(String templatePath, Map<String, ?> variables) {
		return render(templatePath, createContext(variables));
	}

	/** Renders the template with the given variables, escaping all inserted values for XML. */
	public static String renderXmlEscapedTemplate(String templatePath, Map<String, ?> variables) {
		VelocityContext context = createContext(variables);
		EventCartridge cartridge = new EventCartridge();
		cartridge.addEventHandler(new EscapeXmlReference());
		cartridge.attachToContext(context);
		return render(templatePath, context);
	}

	/** Creates the context with the variables. */
	private static VelocityContext createContext(Map<String, ?> variables) {
		VelocityContext context = new VelocityContext();
		variables.forEach(context::put);
		return context;
	}

	/** Renders the template. */
	private static String render(String templatePath, VelocityContext context) {
		Template template = ENGINE.getTemplate(templatePath.startsWith("/") ? templatePath.substring(1) : templatePath,
				"UTF-8");
		StringWriter writer = new StringWriter();
		template.merge(context, writer);
		return writer.toString();
	}
}
