// Stand-in for the IDE host's API (the IntelliJ platform, which no registry serves): called members only.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Stand-in: a plug-in as its descriptor (META-INF/plugin.xml) declares it. */
public class IdeaPluginDescriptor {

	private final PluginId pluginId;
	private final String name;
	private final String version;
	private final Element root;

	/** Constructor. */
	public IdeaPluginDescriptor(PluginId pluginId, String name, String version, Element root) {
		this.pluginId = pluginId;
		this.name = name;
		this.version = version;
		this.root = root;
	}

	/** Returns the plug-in's ID. */
	public PluginId getPluginId() {
		return pluginId;
	}

	/** Returns the plug-in's name. */
	public String getName() {
		return name;
	}

	/** Returns the plug-in's version. */
	public String getVersion() {
		return version;
	}

	/** Returns all elements with the given tag name in the descriptor, in document order. */
	public List<Element> getElements(String tagName) {
		List<Element> elements = new ArrayList<>();
		if (root == null) {
			return elements;
		}
		NodeList nodes = root.getElementsByTagName(tagName);
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			elements.add((Element) node);
		}
		return elements;
	}
}
