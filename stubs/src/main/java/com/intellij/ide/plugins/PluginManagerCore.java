// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/** Stand-in: loads the descriptors (META-INF/plugin.xml) of the plug-ins on the class path. */
public class PluginManagerCore {

	/** The ID of the platform itself. */
	private static final PluginId PLATFORM_ID = new PluginId("com.intellij");

	private static List<IdeaPluginDescriptor> plugins;

	/** Returns the descriptors of all plug-ins, loading them on first use. */
	public static synchronized List<IdeaPluginDescriptor> getPlugins() {
		if (plugins == null) {
			plugins = new ArrayList<>();
			try {
				for (URL url : Collections.list(PluginManagerCore.class.getClassLoader()
						.getResources("META-INF/plugin.xml"))) {
					try (InputStream stream = url.openStream()) {
						Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream)
								.getDocumentElement();
						plugins.add(new IdeaPluginDescriptor(new PluginId(text(root, "id")), text(root, "name"),
								text(root, "version"), root));
					}
				}
			} catch (IOException | ParserConfigurationException | SAXException e) {
				throw new IllegalStateException("Cannot load the plug-in descriptors", e);
			}
		}
		return plugins;
	}

	private static String text(Element root, String tagName) {
		return root.getElementsByTagName(tagName).getLength() == 0 ? ""
				: root.getElementsByTagName(tagName).item(0).getTextContent().trim();
	}

	/** Returns the descriptor of the plug-in (or the platform) with the ID, or null if there is none. */
	public static IdeaPluginDescriptor getPlugin(PluginId id) {
		if (PLATFORM_ID.equals(id)) {
			return new IdeaPluginDescriptor(PLATFORM_ID, "IDE host stand-in", "1.0", null);
		}
		return getPlugins().stream().filter(plugin -> plugin.getPluginId().equals(id)).findFirst().orElse(null);
	}

	/** Returns the ID of the platform for its own classes, else of the first plug-in, or null if there is none. */
	public static PluginId getPluginOrPlatformByClassName(String className) {
		if (className.startsWith("com.intellij.")) {
			return PLATFORM_ID;
		}
		return getPlugins().isEmpty() ? null : getPlugins().get(0).getPluginId();
	}

	/** Returns the implementation that a plug-in declares for the service interface, or null. */
	public static String findServiceImplementation(String declarationName, String serviceInterface) {
		for (IdeaPluginDescriptor plugin : getPlugins()) {
			for (Element declaration : plugin.getElements(declarationName)) {
				if (serviceInterface.equals(declaration.getAttribute("serviceInterface"))) {
					return declaration.getAttribute("serviceImplementation");
				}
			}
		}
		return null;
	}
}
